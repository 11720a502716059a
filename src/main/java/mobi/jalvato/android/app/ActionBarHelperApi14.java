/*
 * Drives the platform action bar on API 14 and newer. The mode is a bitmask of action items.
 * Changing it invalidates the activity menu, and onCreateMenu then rebuilds one always-shown item
 * per set bit. Title and up-navigation calls go straight to the ActionBar; the logo argument is
 * not used.
 */
package mobi.jalvato.android.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import mobi.jalvato.android.u1096212.R;

public class ActionBarHelperApi14 extends ActionBarDelegate {

    /**
     * Starts at 0, so no action items are shown until setMode sets a bit.
     */
    private int currentMode = 0;

    protected ActionBarHelperApi14(ActivityBase activity) {
        super(activity);
    }

    @TargetApi(14)
    private void addMenuItem(Menu menu, int itemId, int title, int icon, int mode, int flag) {
        // The item is added only when the mode has the given bit, so a zero mode leaves the menu
        // empty.
        if ((mode & flag) != 0) {
            menu.add(0, itemId, 0, title).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    @TargetApi(14)
    protected int getHomeId() {
        return android.R.id.home;
    }

    @Override
    @TargetApi(14)
    protected void setMode(int mode) {
        // Rebuilding only on a real change avoids a menu invalidation when the same mode is set
        // again.
        if (currentMode != mode) {
            currentMode = mode;
            activity.invalidateMenu();
        }
    }

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar bar = activity.getActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    @TargetApi(14)
    protected void onCreateMenu(Menu menu) {
        // For example, a mode of 5 (1 | 4) adds only the info and share items, in that order.
        int flags = currentMode;
        // Flag bits: 1 info, 2 refresh, 4 share, 8 compose.
        addMenuItem(menu, R.id.ab_info, R.string.lbl_info, R.drawable.ic_menu_info, flags, 1);
        addMenuItem(menu, R.id.ab_refresh, R.string.lbl_refresh, R.drawable.ic_menu_refresh, flags, 2);
        addMenuItem(menu, R.id.ab_share, R.string.lbl_share, R.drawable.ic_menu_share, flags, 4);
        addMenuItem(menu, R.id.ab_compose, R.string.lbl_compose, R.drawable.ic_menu_compose, flags, 8);
    }

    @Override
    @TargetApi(14)
    protected void setTitle(CharSequence title, int logo) {
        // The logo argument is ignored here; only the title reaches the action bar.
        activity.getActionBar().setTitle(title);
    }

    @Override
    @TargetApi(14)
    protected void setHomeUpEnabled(boolean enabled) {
        activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }
}
