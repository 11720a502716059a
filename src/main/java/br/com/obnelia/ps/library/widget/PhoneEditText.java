package br.com.obnelia.ps.library.widget;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * An input for a Brazilian phone number written "(AA) NNNN-MCDU" or, for a nine-digit number,
 * "(AA) NNNNN-MCDU": a two-digit area code, then the subscriber number whose last group of four
 * digits is the MCDU. Separators the user types are ignored.
 */
public class PhoneEditText extends EditText {

    public PhoneEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * Returns the digits typed after the subscriber number's first group (four digits, or five
     * when the subscriber number has nine digits). A complete number therefore gives exactly four
     * digits: "(11) 98765-4321" gives "4321", while "(11) 9876-543" gives "543" and an
     * over-long number gives more than four.
     */
    public String getMCDU() {
        final String digits = getText().toString().replaceAll("[^0-9]", "");
        final String subscriber = digits.length() > 2 ? digits.substring(2) : "";
        final int prefix = subscriber.length() > 8 ? 5 : 4;
        return subscriber.length() > prefix ? subscriber.substring(prefix) : "";
    }
}
