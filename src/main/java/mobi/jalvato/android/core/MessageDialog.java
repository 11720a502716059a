/*
 * Shows an informational subscription message with a single OK button that only closes it. The
 * message resource id is read from argument "a", which SubscriptionManager.withArg sets.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/** Shows a subscription related message */
public class MessageDialog extends DialogFragment
{
    /** Creates an initializes a new message dialog */
    static void show(UMainActivity activity, int resourceId) {
        activity.showDialog(SubscriptionManager.withArg(new MessageDialog(), resourceId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ttl_subscr)
                .setMessage(getArguments().getInt("a"))
                .setPositiveButton(R.string.lbl_ok, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // hlp_wait is the interim message that subscribe() shows while the first status check is
        // pending, so it is not counted as a shown dialog.
        if (getArguments().getInt("a") != R.string.hlp_wait) {
            UniversoManager app = UniversoManager.peekInstance();
            app.getCredentials().logEvent("_dialogShown", 0);
        }
    }
}
