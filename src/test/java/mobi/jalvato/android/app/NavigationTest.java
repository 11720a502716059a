/*
 * Tests navigation in UMainActivity: the main menu list, the left drawer, the back stack of body
 * fragments, the action-bar title and the action items. Tests click list rows by position, run
 * time so that fragment transactions commit, and then read the fragment in frag_body, the back
 * stack and the title. frames draws the decor view repeatedly because the drawer animation only
 * advances as frames are drawn, so every drawer check comes after it. The helpers are static, and
 * SignInTest and AboutShareTest reuse items.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.detail.ArticleList;
import mobi.jalvato.android.menu.MenuFragment;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Row positions of pages in the main menu and the drawer. ARTICLES also indexes the pages
     * array of the definition, so row order follows page order.
     */
    private static final int ARTICLES = 0, MORE = 5, SOON = 6;

    /** Runs while drawing frames, as a device does, so the drawer's animation moves. */
    static void frames(UMainActivity activity) throws Exception {
        // A 10 by 10 bitmap is enough because only the draw pass matters, not the pixels. Thirty
        // frames of 20 ms each give about 600 ms for the animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            AppRun.run(20);
        }
    }

    static void click(UMainActivity activity, int listId, int position) throws Exception {
        // performItemClick goes through the list's click listener as a tap would. The 200 ms run
        // lets the resulting fragment transaction commit before the test reads it.
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        AppRun.run(200);
    }

    static Fragment body(UMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    static boolean drawerOpen(UMainActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    static void menuKey(UMainActivity activity) throws Exception {
        // Calls onKeyUp directly with a menu key-up event. frames follows so that any drawer
        // movement it starts finishes before the state is read.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        frames(activity);
    }

    static String title(UMainActivity activity) {
        return String.valueOf(activity.getActionBar().getTitle());
    }

    static String items(UMainActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Appends a ';' after every title, so two items read "Info;Share;" and an empty menu gives
        // "".
        String shown = "";
        for (int i = 0; i < menu.size(); i++) {
            shown += menu.getItem(i).getTitle() + ";";
        }
        return shown;
    }

    @Test
    public void aMainMenuRowOpensItsPageOnTheBackStackAndAChildPageStacksOnIt() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        FragmentManager fm = activity.getSupportFragmentManager();

        // A page opened from the main menu pushes one back stack entry named "r". Switching
        // section with selectSection keeps the count at 1. A child row on the More page stacks a
        // second entry on top.
        click(activity, R.id.mm_body, ARTICLES);
        assertTrue(body(activity) instanceof ArticleList);
        assertEquals("Articles", title(activity));
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals("r", fm.getBackStackEntryAt(0).getName());

        activity.selectSection(MORE);
        AppRun.run(200);
        assertTrue(body(activity) instanceof MenuFragment);
        assertEquals(1, fm.getBackStackEntryCount());

        click(activity, R.id.prime, 0);
        assertTrue(body(activity) instanceof ArticleList);
        assertEquals("News", title(activity));
        assertEquals(2, fm.getBackStackEntryCount());
    }

    @Test
    public void aDrawerRowClosesTheDrawerAndOpensItsPage() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        menuKey(activity);
        // On the main screen the menu key leaves the drawer closed; once a page is open, the same
        // key opens it.
        assertFalse(drawerOpen(activity));
        click(activity, R.id.mm_body, ARTICLES);

        menuKey(activity);
        assertTrue(drawerOpen(activity));
        // While the drawer is open the title is empty.
        assertEquals("", title(activity));
        click(activity, R.id.mm_left, MORE);
        frames(activity);

        assertFalse(drawerOpen(activity));
        assertTrue(body(activity) instanceof MenuFragment);
        assertEquals("More", title(activity));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void blockedAndUnknownPagesShowUnderConstruction() throws Exception {
        JSONObject def = AppRun.definition();
        // SOON is checked as it comes in the definition. ARTICLES is checked after its first
        // moblet's superClass is set to an unknown value. Both must show the under-construction
        // text.
        def.getJSONArray("pages").getJSONObject(ARTICLES).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("type").put("superClass", "unknown");
        // The app starts once before the edited definition is stored, and the restart then loads
        // that edited copy.
        AppRun.start(0);
        AppRun.storeDefinition(def);
        UMainActivity activity = AppRun.restart(500).get();

        for (int page : new int[] {SOON, ARTICLES}) {
            click(activity, R.id.mm_body, page);
            TextView text = (TextView) body(activity).getView().findViewById(R.id.body_text);
            assertEquals(activity.getString(R.string.err_under_constr), text.getText().toString());
            // Back returns to the main menu, so the next position is clicked in the same list.
            activity.onBackPressed();
            AppRun.run(200);
        }
    }

    @Test
    public void backAndHomeCloseTheDrawerElsePopTheBackStack() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        click(activity, R.id.mm_body, MORE);
        click(activity, R.id.prime, 0);

        // Back first closes the open drawer without popping, leaving News shown. A second Back
        // pops to More. Home follows the same order and finally pops to the main menu, where the
        // title is empty again.
        menuKey(activity);
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawerOpen(activity));
        assertEquals("News", title(activity));
        activity.onBackPressed();
        AppRun.run(200);
        assertTrue(body(activity) instanceof MenuFragment);
        assertEquals("More", title(activity));

        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        menuKey(activity);
        activity.onOptionsItemSelected(home);
        frames(activity);
        assertFalse(drawerOpen(activity));
        assertTrue(body(activity) instanceof MenuFragment);
        activity.onOptionsItemSelected(home);
        AppRun.run(200);
        assertTrue(body(activity) instanceof MainMenuFragment);
        assertEquals("", title(activity));
    }

    @Test
    public void actionItemsFollowTheScreensFlags() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        assertEquals("Info;Share;", items(activity));

        click(activity, R.id.mm_body, MORE);
        assertEquals("", items(activity));
        menuKey(activity);
        assertEquals("Info;Share;", items(activity));
    }
}
