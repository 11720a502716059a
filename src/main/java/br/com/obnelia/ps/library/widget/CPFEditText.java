package br.com.obnelia.ps.library.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * An input for a CPF, the Brazilian taxpayer number: 11 digits, the last two being check digits.
 * Dots, dashes and other separators the user types are ignored.
 */
public class CPFEditText extends EditText {

    public CPFEditText(Context context) {
        super(context);
    }

    /**
     * @return true when the text holds exactly 11 digits and the last two are the check digits of
     * the first nine, for example "529.982.247-25".
     */
    public boolean isValid() {
        final String digits = getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() != 11) {
            return false;
        }
        return checkDigit(digits, 9) == digits.charAt(9) - '0' && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    /**
     * The check digit that follows the first {@code count} digits: each digit is weighted from
     * count + 1 down to 2, and the digit is (sum * 10) mod 11, where 10 counts as 0.
     */
    private static int checkDigit(String digits, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (digits.charAt(i) - '0') * (count + 1 - i);
        }
        final int digit = sum * 10 % 11;
        return digit == 10 ? 0 : digit;
    }
}
