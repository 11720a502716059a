/*
 * Draws a custom title bar for the activity from the simple_ab layout, through the window's
 * custom-title feature. The mode bitmask, the up flag and the title are kept in fields, so values
 * set before the bar exists are applied in onPostCreate. onCreate must run before onPostCreate:
 * the feature has to be requested before the layout can be installed. Clicks on home and on the
 * action views all come back to onClick, which passes them to the activity.
 */
package mobi.jalvato.android.app;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import mobi.jalvato.android.u1096212.R;

public class ActionBarHelperCompat extends ActionBarDelegate implements View.OnClickListener {

    private int currentMode = 0;

    /**
     * Decides whether the back view is visible; it is kept so onPostCreate can apply it once the
     * bar exists.
     */
    private boolean homeUpEnabled = false;

    /**
     * Null until setTitle is called; onPostCreate then skips writing a title.
     */
    private CharSequence title = null;

    protected ActionBarHelperCompat(ActivityBase activity) {
        super(activity);
    }

    private void updateBackButton(View root) {
        View back = root.findViewById(R.id.ab_back);
        // INVISIBLE keeps the back view's space in the layout, so the title does not shift when up
        // is toggled.
        back.setVisibility(homeUpEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupActionItem(View root, int id, int flag) {
        View item = root.findViewById(id);
        // GONE removes a disabled item from the layout entirely; with mode 2 only the refresh view
        // stays visible.
        item.setVisibility((currentMode & flag) == 0 ? View.GONE : View.VISIBLE);
        item.setOnClickListener(this);
    }

    private void updateTitle() {
        // Looked up on the activity, so it is null until the bar is inflated; the title field
        // keeps the value until then.
        TextView tv = (TextView) activity.findViewById(R.id.ab_title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    private void setupActionItems(View root) {
        // Flag bits: 1 info, 2 refresh, 4 share, 8 compose.
        setupActionItem(root, R.id.ab_info, 1);
        setupActionItem(root, R.id.ab_refresh, 2);
        setupActionItem(root, R.id.ab_share, 4);
        setupActionItem(root, R.id.ab_compose, 8);
    }

    @Override
    protected void setMode(int mode) {
        if (currentMode != mode) {
            currentMode = mode;
            // Null before onPostCreate installs the bar; the stored mode is applied there instead.
            View actionBar = activity.findViewById(R.id.ab_root);
            if (actionBar != null) {
                setupActionItems(actionBar);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this cannot wait until
        // onPostCreate.
        activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void setTitle(CharSequence title, int logo) {
        this.title = title;
        updateTitle();
    }

    @Override
    protected void setHomeUpEnabled(boolean enabled) {
        homeUpEnabled = enabled;
        View actionBar = activity.findViewById(R.id.ab_root);
        if (actionBar != null) {
            updateBackButton(actionBar);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Installs the bar layout; only after this do the ab_ ids resolve, and the lookups below
        // depend on that order.
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.simple_ab);
        View actionBar = activity.findViewById(R.id.ab_root);
        actionBar.findViewById(R.id.ab_home).setOnClickListener(this);
        setupActionItems(actionBar);
        updateBackButton(actionBar);
        if (title != null) {
            updateTitle();
        }
    }

    @Override
    public void onClick(View v) {
        // Any id other than home is an action item, so it goes to onActionItemSelected with the
        // view's own id.
        if (v.getId() == R.id.ab_home) {
            activity.onHomeClicked();
        } else {
            activity.onActionItemSelected(v.getId());
        }
    }
}
