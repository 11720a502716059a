/*
 * Collects the phone number for a new subscription inside the ComposeDialog layout, with the last
 * API status message shown above a masked field. The button result goes to
 * SubscriptionManager.onInputDone, which strips the mask characters, sends the create request and
 * shows a WaitDialog. On resume, an empty field is prefilled from the known user MSISDN.
 */
package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.jalvato.android.app.ComposeDialog;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/**
 * Asks for the user's phone number to start a subscription
 */
public class PhoneInputDialog extends ComposeDialog
{
    /** A reference to the <i>user input</i> field that is reset to null in onDestroyView() */
    private EditText phoneField = null;

    @Override
    protected void initBody(View frame) {
        UniversoManager app = UniversoManager.peekInstance();
        SubscriptionManager credentials = app.getCredentials();
        TextView msgView = (TextView) frame.findViewById(R.id.msg);
        msgView.setText(credentials.getStatusMessage());
        phoneField = findMaskedEditText(frame, R.id.phone, "(##)#########");
        setCancelable(false);
    }

    /** Returns true if a user can press the positive button entering a new MSISDN, false otherwise */
    @Override
    protected boolean isInputValid() {
        // The masked text includes the parentheses, so "(11)" plus 8 digits makes 12 characters,
        // and the full mask is 13.
        return phoneField.length() >= 12;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UniversoManager app = UniversoManager.peekInstance();
        SubscriptionManager credentials = app.getCredentials();
        credentials.onInputDone(which, phoneField.getText(), (UMainActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bodyLayout = R.layout.subscr_body;
        titleRes = R.string.ttl_subscr;
        positiveRes = R.string.lbl_subscr;
    }

    @Override
    public void onDestroyView() {
        phoneField = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        SubscriptionManager credentials = UniversoManager.peekInstance().getCredentials();
        credentials.logEvent("_dialogShown", 0);

        if (phoneField.length() < 1) {
            String msisdn = credentials.getUserMsisdn();

            // Skips the first two characters, as setUserMsisdn does for phone, and sendRequest
            // puts "55" back in front. For example, "5511987654321" is appended as "11987654321".
            if (msisdn.length() > 2)
                phoneField.append(msisdn.substring(2));
        }
    }
}
