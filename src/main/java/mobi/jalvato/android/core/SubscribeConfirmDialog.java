/*
 * Tells an active or unpaid subscriber about the subscription, with the app name formatted into
 * the text. OK only closes it, while the cancel button opens CancelConfirmDialog for a second
 * yes/no step.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/** Shows the subscription info and offers to cancel the subscription */
public class SubscribeConfirmDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getString(R.string.ttl_subscr);
        String message = getString(R.string.hlp_subscr_info, getString(R.string.app_name));

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.lbl_ok, this)
                .setNegativeButton(R.string.ttl_subscr_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            UMainActivity activity = (UMainActivity) getActivity();

            // getActivity() returns null once the fragment is detached, and in that case no
            // follow-up dialog is shown.
            if (activity != null)
                activity.showUntaggedDialog(new CancelConfirmDialog());
        }
    }
}
