/*
 * Shows a full-screen splash image from the manager's splash URL for three seconds, then tells the
 * main activity the splash step is done and closes. showSplash adds it under the tag "s" and
 * returns false only when no image could be loaded, so the caller can skip the splash. The shown
 * flag is set when the view is made and cleared on pause, and it decides whether run reports
 * success. Pausing reports the step as not shown and closes the dialog.
 */
package mobi.jalvato.android.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

public class SplashFragment extends DialogFragment implements Runnable 
{   private boolean shown = false;
    private Bitmap bitmap = null;

    static boolean showSplash(FragmentManager fm) 
    {   if (fm.findFragmentByTag("s") == null)
        {   Bitmap b = loadBitmap();

            if (b == null) return false;
            else
            {   SplashFragment sf = new SplashFragment();

                sf.bitmap = b;
                sf.show(fm, "s");
            }
        }
        
        return true;
    }

    private void notifyMainActivity(boolean show)
    {   UMainActivity act = (UMainActivity) getActivity();
        
        if (act != null) act.advanceStep(UMainActivity.STEP_SPLASH, show);
    }
    
    private static Bitmap loadBitmap()
    {   String url = UniversoManager.peekInstance().getSplashUrl();
        
        return url.length() < 1 ? null : ImageLoader.loadBitmap(url);        
    }
    
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {   setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {   shown = true;
        
        View v = inflater.inflate(R.layout.splash, container, false);

        // The bitmap field is empty when the system recreates the fragment, so the image is loaded
        // again here.
        if (bitmap == null) bitmap = loadBitmap();

        if (bitmap == null)
        {   v.post(this);
        }
        else
        {   ImageView img = (ImageView) v.findViewById(R.id.ucell_image);
        
            img.setImageBitmap(bitmap);
            v.postDelayed(this, 3000L);
        }
        
        // Back press cannot close the splash; only the timer or a pause does.
        setCancelable(false);
        return v;
    }

    @Override
    public void onPause()
    {   shown = false;
        notifyMainActivity(false);
        dismiss();        
        super.onPause();
    }

    @Override
    public void run() 
    {   if (shown) notifyMainActivity(true);
            
        // isVisible keeps run from dismissing a dialog that onPause already closed.
        if (isVisible()) dismissAllowingStateLoss();
    }
}
