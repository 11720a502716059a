/*
 * Sign-in form dialog built on ComposeDialog, with name, email and phone fields from the
 * sign_in_body layout. Valid input needs a name and an email; at API level 8 and above, the email
 * must also match Android's email pattern. The positive button submits the trimmed values to
 * UniversoManager as a non-manual sign-in. Whichever button is pressed, the activity then moves
 * past the sign-in step.
 */
package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.app.ComposeDialog;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

public class SignInDialog extends ComposeDialog {
    private EditText nameInput = null;
    private EditText emailInput = null;
    private EditText phoneInput = null;

    @Override
    protected void initBody(View body) {
        nameInput = findEditText(body, R.id.name);
        emailInput = findEditText(body, R.id.email);
        phoneInput = (EditText) body.findViewById(R.id.phone);
    }

    /**
     * Values go in the order name, email, phone, each trimmed; CodeSignInDialog passes true for
     * manual, this dialog's button passes false.
     */
    void submitSignIn(boolean manual) {
        UniversoManager.peekInstance().signIn(manual, new String[]{
                nameInput.getText().toString().trim(),
                emailInput.getText().toString().trim(),
                phoneInput.getText().toString().trim()
        });
    }

    @Override
    protected boolean isInputValid() {
        boolean valid = hasText(nameInput) && hasText(emailInput);
        // Android's Patterns class exists only from API level 8, so older devices skip the format
        // check.
        if (valid && android.os.Build.VERSION.SDK_INT >= 8) {
            valid = android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText()).matches();
        }
        return valid;
    }

    /**
     * Trimmed values joined with a bar in name, email, phone order; CodeSignInDialog sends this
     * string with failed sign-in events.
     */
    String getFormValues() {
        return nameInput.getText().toString().trim() + '|' + emailInput.getText().toString().trim() + '|' + phoneInput.getText().toString().trim();
    }

    void showNextPage() {
        UMainActivity activity = (UMainActivity) getActivity();
        if (activity != null) {
            activity.advanceStep(UMainActivity.STEP_SIGN_IN, true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            submitSignIn(false);
        }
        // Runs for every button, so a non-positive button still moves past sign-in without
        // submitting.
        showNextPage();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Set in onCreate, which runs before onCreateDialog builds the dialog.
        bodyLayout = R.layout.sign_in_body;
        titleRes = R.string.ttl_sign_in;
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view so the destroyed fields are not kept.
        phoneInput = emailInput = nameInput = null;
        super.onDestroyView();
    }
}
