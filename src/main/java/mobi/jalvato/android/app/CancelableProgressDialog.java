/*
 * Shows a horizontal progress dialog for a download. Back press cannot close it, but its cancel
 * button can stop the download. Callers push progress through updateProgress, and a negative value
 * closes the dialog and records whether the run was cancelled. The cancel button and pausing the
 * host both stop the download task through the shared manager instance.
 */
package mobi.jalvato.android.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

public class CancelableProgressDialog extends DialogFragment implements DialogInterface.OnClickListener
{   boolean cancelled = false;
    
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {   ProgressDialog pd = new ProgressDialog(getActivity());
        
        pd.setTitle(R.string.lbl_loading);
        pd.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.lbl_cancel), this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With back press and outside touches turned off, the only ways out are the negative
        // button, a negative progress value or pausing the host.
        setCancelable(false);
        return pd;
    }

    void updateProgress(int value, int max, boolean cancelled)
    {   if (value < 0)
        {   this.cancelled = cancelled;
            
            // Dismissing with state loss avoids an exception when the final update arrives after
            // the host has saved its state.
            dismissAllowingStateLoss();
        }
        else
        {   ProgressDialog pd = (ProgressDialog) getDialog();

            // getDialog is null before onCreateDialog runs and after dismissal, so progress
            // updates outside that window are dropped.
            if (pd != null)
            {   pd.setMax(max);
                pd.setProgress(value);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {   if (which == Dialog.BUTTON_NEGATIVE) UniversoManager.peekInstance().stopDownloadTask();
    }
    
    @Override
    public void onPause()
    {   dismiss();
        UniversoManager.peekInstance().stopDownloadTask();
        super.onPause();
    }    
}
