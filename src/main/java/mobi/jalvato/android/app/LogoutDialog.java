/*
 * Reuses the progress dialog for logout. Both the cancel button and pausing end the session step
 * in the main activity, passing whether the user cancelled, and then cancel downloads through the
 * manager.
 */
package mobi.jalvato.android.app;

import android.content.DialogInterface;

import mobi.jalvato.android.core.UniversoManager;

public class LogoutDialog extends CancelableProgressDialog
{   private void logout()
    {   UMainActivity act = (UMainActivity) getActivity();
        
        // The activity is null once the fragment is detached, and then only the download is
        // cancelled.
        if (act != null) act.advanceStep(UMainActivity.STEP_SESSION, cancelled);
        UniversoManager.peekInstance().cancelDownload(null, true);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {   if (which == DialogInterface.BUTTON_NEGATIVE)
        {   cancelled = true;
            logout();
        }
    }
    
    @Override
    public void onPause()
    {   dismiss();
        logout();
        super.onPause();
    }
}
