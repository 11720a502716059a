/*
 * Sign-in dialog that also requires a code. It shows the code field in the shared sign-in body and
 * counts it toward input validity. When the positive button is pressed, it checks the code through
 * UniversoManager. A match submits the form as a manual sign-in, moves to the next step and
 * closes; a miss clears the field, sends a failed_signin event with the form values and shows the
 * error view. The dialog cannot be cancelled.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mobi.jalvato.android.u1096212.R;

public class CodeSignInDialog extends SignInDialog implements View.OnClickListener {
    private EditText codeInput = null;

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = createBuilder();
        setCancelable(false);
        return builder.create();
    }

    @Override
    protected void initBody(View view) {
        super.initBody(view);
        codeInput = findEditText(view, R.id.code);
        codeInput.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isInputValid() {
        return hasText(codeInput) && super.isInputValid();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button gets its own listener in onResume.
    }

    @Override
    public void onClick(View v) {
        UniversoManager manager = UniversoManager.peekInstance();
        // The code is trimmed before it is checked.
        if (manager.checkAppId(codeInput.getText().toString().trim())) {
            submitSignIn(true);
            showNextPage();
            dismiss();
        } else {
            codeInput.setText("");
            manager.sendEvent("failed_signin", null, null, getFormValues());
            View error = getDialog().findViewById(R.id.code_err);
            if (error != null) {
                error.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view so the fragment does not keep the destroyed field.
        codeInput = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Once super.onResume has run, the dialog is shown and its button exists. Giving the
        // button this listener keeps the dialog open after a wrong code, because AlertDialog's own
        // handler would dismiss it on every press.
        super.onResume();
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
    }
}
