/*
 * Shows the app's main menu: a header, either a bitmap scaled to screen width or styled text,
 * above a list of sections. The list adapter comes from the host activity once per view, and
 * clicking a row asks the activity to open that section. The active flag is set once the activity
 * is created and cleared with the view, and it keeps refreshHeader away from views that do not
 * exist. The menu flags it reports are the activity's status flags.
 */
package mobi.jalvato.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

/**
 * Shows the main menu below a header image or text
 */
public class MainMenuFragment extends ProgressFragment implements AdapterView.OnItemClickListener
{   private boolean active = false;
    private MenuAdapter adapter = null;

    @Override
    public int getMenuId()
    {   
        return getMainActivity().getStatusFlags();
    }
        
    /**
     * Draws header bitmap or text, refreshes the menu list
     */
    void refreshHeader()
    {   if (!active) return;
        
        UniversoManager mgr = UniversoManager.peekInstance();
        ImageView image = (ImageView) getView().findViewById(R.id.mm_img);
        TextView text = (TextView) getView().findViewById(R.id.mm_txt);
        String imageUrl = mgr.getHeaderImageUrl();
        // An empty header URL skips loading, and a null bitmap from either path falls back to the
        // text header.
        Bitmap b = imageUrl.length() > 0 ? ImageLoader.loadBitmap(imageUrl) : null;    

        if (b != null)
        {   int h = getResources().getDisplayMetrics().widthPixels * b.getHeight() / b.getWidth();

            image.setMaxHeight(h);
            image.setMinimumHeight(h);
            // View bounds are adjusted only when the target height is below the bitmap's own
            // height, that is, when the image has to shrink.
            image.setAdjustViewBounds(h < b.getHeight());
            image.setImageBitmap(b);
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        }
        else
        {   UCell.applyTextStyle(text, mgr.getAdUnit(), 2, 0);
            UCell.applyViewStyle(text, mgr.getAdUnit(), 2);
            text.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
        }
        
        // Rows are rebuilt so they pick up any style change from the manager along with the
        // header.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    
    /**
     * Initialises list adapter
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {   super.onActivityCreated(savedInstanceState);
        active = true;
        
        UMainActivity activity = getMainActivity();
        
        // The adapter is null on first creation and after onDestroyView, so the header and list
        // are built once for each new view.
        if (adapter == null)
        {   refreshHeader();
            adapter = activity.createDrawerAdapter();
            UCell.setupList((ListView) getView().findViewById(R.id.mm_body), adapter, this);
        }
        
        activity.setCurrentSection((AppPage) null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        
        // Zero turns off the placeholder message that ProgressFragment.onActivityCreated would
        // otherwise show over the menu.
        underConstructionRes = 0;
        bodyLayout = R.layout.main_menu;
    }
    
    @Override
    public void onDestroyView()
    {   active = false;
        // Clearing the adapter makes the next onActivityCreated rebuild the header and list for
        // the new view.
        adapter = null;
        super.onDestroyView();
    }
    
    /**
     * Handles menu cell clicks, displays section views
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {   getMainActivity().selectSection(position);
    }
}
