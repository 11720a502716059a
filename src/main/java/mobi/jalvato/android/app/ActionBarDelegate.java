package mobi.jalvato.android.app;

import android.os.Bundle;
import android.view.Menu;

import mobi.jalvato.android.u1096212.R;

/**
 * Shows the title, the home button and the action items of an {@link ActivityBase}:
 * with the platform action bar or with a custom title bar on older platforms.
 */
public abstract class ActionBarDelegate {

    protected final ActivityBase activity;

    protected ActionBarDelegate(ActivityBase activity) {
        this.activity = activity;
    }

    /** Id of the menu item or view that stands for the home button */
    protected int getHomeId() {
        return R.id.ab_home;
    }

    /** Shows the action items whose bits are set: 1 info, 2 refresh, 4 share, 8 compose */
    protected abstract void setMode(int mode);

    /** Called from the activity's onCreate, before its content view is set */
    protected void onCreate(Bundle savedInstanceState) {
    }

    protected void onPostCreate(Bundle savedInstanceState) {
    }

    protected void onCreateMenu(Menu menu) {
    }

    protected abstract void setTitle(CharSequence title, int logo);

    protected abstract void setHomeUpEnabled(boolean enabled);
}
