/*
 * Shows a wait message that has no buttons and can't be canceled, so only code can close it.
 * SubscriptionManager shows it after sending a create or cancel request and calls
 * activity.hideDialog() when the response arrives.
 */
package mobi.jalvato.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

/** Shows a wait dialog while a subscription request is processed by the remote server */
public class WaitDialog extends DialogFragment
{
    static void show(UMainActivity activity) {
        activity.showDialog(new WaitDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ttl_subscr)
                .setMessage(R.string.hlp_wait)
                .create();
    }
}
