/*
 * Shows a fatal error and ends the activity when the dialog goes away. The message resource id
 * comes from the fragment arguments under the key "a", which SubscriptionManager.withArg sets.
 * Back or an outside touch can't dismiss it, so only Exit or a pause of the fragment closes it,
 * and both finish the activity.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/** Shows an error and finishes the activity on closing it */
public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    /** Shows a "No connection" dialog */
    public static void showNoConnection(UMainActivity activity) {
        showError(activity, R.string.err_subscr_no_conn);
    }

    /** Creates an initializes a new terminating error dialog */
    static void showError(UMainActivity activity, int msgResId) {
        activity.showUntaggedDialog(SubscriptionManager.withArg(new ErrorDialog(), msgResId));
    }

    /** Shows the message that the device is not compatible */
    public static void showIncompatible(UMainActivity activity) {
        // The event is logged before the dialog is shown, so its name carries the subscription
        // state at that moment.
        UniversoManager.peekInstance().getCredentials().logEvent("_incompatible", 0);
        showError(activity, R.string.err_not_compat);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lbl_error)
                .setMessage(getArguments().getInt("a"))
                .setPositiveButton(R.string.lbl_exit, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE && getActivity() != null)
            getActivity().finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any pause, such as the app going to the background, also finishes the activity, so the
        // error screen is never left behind.
        getActivity().finish();
    }
}
