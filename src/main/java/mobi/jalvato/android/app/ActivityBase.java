package mobi.jalvato.android.app;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base activity: owns the {@link ActionBarDelegate} and routes the home button and
 * the action items to {@link #onHomeClicked()} and {@link #onActionItemSelected(int)}.
 */
public abstract class ActivityBase extends FragmentActivity {

    private ActionBarDelegate actionBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new ActionBarHelperApi14(this) : new ActionBarHelperCompat(this);
        actionBar.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBar.onPostCreate(savedInstanceState);
    }

    /** Shows the action items whose bits are set: 1 info, 2 refresh, 4 share, 8 compose */
    protected void setMenuFlags(int flags) {
        actionBar.setMode(flags);
    }

    /** Called when an action item is selected */
    public void onActionItemSelected(int itemId) {
    }

    /** Called when the home button is selected */
    public void onHomeClicked() {
    }

    void setHomeUpEnabled(boolean enabled) {
        actionBar.setHomeUpEnabled(enabled);
    }

    void invalidateMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (actionBar != null) {
            actionBar.setTitle(title, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        actionBar.onCreateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == actionBar.getHomeId()) {
            onHomeClicked();
        } else {
            onActionItemSelected(id);
        }
        return true;
    }
}
