/*
 * Asks the user whether to update the app, in a dialog that back press cannot close. Yes opens the
 * update through the main activity when the manager has an APK URL, and otherwise schedules a
 * check through the manager. No only closes the dialog, and pausing the host closes it too.
 */
package mobi.jalvato.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

public class UpdateAppDialog extends DialogFragment implements DialogInterface.OnClickListener 
{
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {   setCancelable(false);
        return new AlertDialog.Builder(getActivity())
               .setTitle(R.string.ttl_update_app)
               .setMessage(R.string.hlp_update_app)
               .setPositiveButton(R.string.lbl_yes, this)
               .setNegativeButton(R.string.lbl_no, this)
               .create();     
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {   if (which == Dialog.BUTTON_POSITIVE)
        {   UMainActivity act = (UMainActivity) getActivity();
        
            // The activity is null once the fragment is detached, and then answering yes does
            // nothing.
            if (act != null)
            {   UniversoManager um = UniversoManager.peekInstance();
                
                // An empty APK URL means there is nothing to open yet, so a check is scheduled
                // instead.
                if (um.getApkUrl().length() > 0)
                {   act.showUpdate();
                }
                else
                {   um.scheduleCheck(act, 1, false);
                }
            }
        }
    }
 
    @Override
    public void onPause()
    {   dismiss();
        super.onPause();
    }
}
