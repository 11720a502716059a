/*
 * Gives page fragments a shared body: a layout chosen by bodyLayout, a progress view and a message
 * text. The page index is kept across recreation under the "pageIndex" key. Subclasses set
 * bodyLayout and underConstructionRes in onCreate, before the view is inflated, and a nonzero
 * message resource is shown once the activity exists. On each resume it pushes its menu id to the
 * host activity as menu flags. The empty hooks are there for subclasses to override.
 */
package mobi.jalvato.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import mobi.jalvato.android.u1096212.R;

/**
 * <p>Base page fragment with a progress indicator and a message text.
 * 
 */
public class ProgressFragment extends DialogFragment
{   protected int       pageIndex = AdapterView.INVALID_POSITION;
    protected int       bodyLayout = R.layout.ulist_body;
    protected int       underConstructionRes = R.string.err_under_constr;

    public void onActionItemSelected(int id) {}
    public void setLoading(boolean show) 
    {   View progress = getView().findViewById(R.id.body_progress);
        
        if (progress != null) progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onBitmapReady(int index, Bitmap bitmap) {}
    public void onFlagChanged(int index, boolean noData) {}
    
    /**
     * Shows the placeholder message once the view tree is instantiated
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {   super.onActivityCreated(savedInstanceState);
        if (underConstructionRes != 0) showMessage(underConstructionRes);
    }

    protected void showMessage(int resId)
    {   setLoading(false);
        
        TextView txt = (TextView) getView().findViewById(R.id.body_text);

        if (txt != null)
        {   txt.setText(resId);
            txt.setVisibility(View.VISIBLE);
        }
    }
    
    public int getMenuId() 
    {   return 0; 
    }
    
    /**
     * Returns fragment's hosting activity
     */
    public UMainActivity getMainActivity() 
    {   return (UMainActivity) getActivity();
    }
    
    public void refresh()
    {   getMainActivity().setMenuFlags(getMenuId());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        
        // Restored only when the fragment is recreated; a new fragment keeps its initial index.
        if (savedInstanceState != null) pageIndex = savedInstanceState.getInt("pageIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {   return inflater.inflate(bodyLayout, container, false);
    }

    @Override
    public void onResume()
    {   super.onResume();
        refresh();
    }
        
    @Override
    public void onSaveInstanceState(Bundle outState)
    {   super.onSaveInstanceState(outState);
        
        outState.putInt("pageIndex", pageIndex);
    }
}
