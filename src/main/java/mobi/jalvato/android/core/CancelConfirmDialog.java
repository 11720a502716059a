/*
 * Asks whether to cancel an active subscription and passes the chosen button to
 * SubscriptionManager.onDialogResult: Yes logs the press, steps the state, sends the cancel
 * request and shows a WaitDialog, while No only logs the press.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/** Let a user make a "yes/no" choice on canceling an already activated subscription */
public class CancelConfirmDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ttl_subscr_cancel)
                .setMessage(R.string.hlp_subscr_cancel)
                .setPositiveButton(R.string.lbl_yes, this)
                .setNegativeButton(R.string.lbl_no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UniversoManager app = UniversoManager.peekInstance();
        SubscriptionManager credentials = app.getCredentials();
        credentials.onDialogResult(which, (UMainActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        UniversoManager app = UniversoManager.peekInstance();
        // This is logged on each resume rather than once per dialog, and logEvent prefixes the
        // name with the current subscription state.
        app.getCredentials().logEvent("_dialogShown", 0);
    }
}
