/*
 * Starts the main activity under Robolectric and checks two things: the definition's seven pages
 * fill both the menu body and the drawer, with an empty action-bar title; and a page opened before
 * the state was saved comes back in a new process. AppRun starts the app and lets it run for a set
 * number of milliseconds before any view is read.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.frame.WebFragment;
import mobi.jalvato.android.u1096212.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UMainActivityTest {
    private static final String[] PAGES = {"Articles", "Gallery", "Map", "Web", "Shop", "More", "Soon"};

    /**
     * Reads each row's label by having the adapter build the row with no recycled view, so rows
     * the list has not laid out are read too; each row must be a TextView.
     */
    private static String[] rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) adapter.getView(i, null, list)).getText().toString();
        }
        return titles;
    }

    @Test
    public void startShowsTheDefinitionsPagesInTheMenuAndTheDrawer() throws Exception {
        UMainActivity activity = AppRun.start(500).get();

        assertEquals(String.join(",", PAGES), String.join(",", rows((ListView) activity.findViewById(R.id.mm_body))));
        assertEquals(String.join(",", PAGES), String.join(",", rows((ListView) activity.findViewById(R.id.mm_left))));
        assertEquals("", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void anOpenPageIsRestoredInANewProcess() throws Exception {
        ActivityController<UMainActivity> first = AppRun.start(300);
        // Index 3 is Web in PAGES, so the restored body must be a WebFragment.
        first.get().selectSection(3);
        AppRun.run(300);
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).pause().stop().destroy();

        AppRun.newProcess();
        UMainActivity activity = Robolectric.buildActivity(UMainActivity.class).setup(saved).get();
        AppRun.run(300);
        assertEquals(WebFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.frag_body).getClass());
    }
}
