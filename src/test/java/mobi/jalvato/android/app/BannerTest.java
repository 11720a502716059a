/*
 * Tests the main screen's banner slot. One test covers an image banner that is shown, kept in the
 * files directory, and opens a URL when clicked. The other covers an external ad that must remain
 * a single AdView across a refresh. withBanner changes the instance id of the second moblet on the
 * first page of the bundled definition; the tests store that definition and restart so the app
 * reads it. Waits are loops of AppRun.run in 100 ms steps, at most 50 times, because images and
 * events arrive asynchronously.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Test
    public void theImageBannerShowsIsKeptAndItsClickOpensTheUrlWithTheEventSent() throws Exception {
        UMainActivity activity = AppRun.start(0).get();
        ImageView banner = (ImageView) activity.findViewById(R.id.main_banner);
        // Visibility changes only after the banner image has been fetched, so this polls for up to
        // 5 s instead of checking once.
        for (int t = 0; banner.getVisibility() != View.VISIBLE && t < 50; t++) {
            AppRun.run(100);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getDrawable());
        // A non-empty file named d0 in the files directory shows the image was written to disk,
        // which the restart below depends on.
        assertTrue(new File(activity.getFilesDir(), "d0").length() > 0);

        banner.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:47130/click", browser.getDataString());
        // The click event is sent in the background, so the recorded metrics are polled until one
        // shows event=banner_click.
        for (int t = 0; !StandInServer.metrics().toString().contains("event=banner_click") && t < 50; t++) {
            AppRun.run(100);
        }
        assertTrue(StandInServer.metrics().toString().contains("event=banner_click"));

        AppRun.storeDefinition(withBanner(902)); // no answer for 902: the kept banner shows
        // Restarting loads the stored definition, so the new banner id only takes effect on this
        // launch and the drawable has to come from the kept file.
        banner = (ImageView) AppRun.restart(0).get().findViewById(R.id.main_banner);
        for (int t = 0; banner.getVisibility() != View.VISIBLE && t < 50; t++) {
            AppRun.run(100);
        }
        assertNotNull(banner.getDrawable());
    }

    @Test
    public void anExternalAdAddsOneAdViewAcrossRefreshes() throws Exception {
        JSONObject def = withBanner(901);
        // The server and the app's stored copy get the same definition, so both agree on banner
        // 901 before the restart.
        StandInServer.start();
        StandInServer.reset();
        StandInServer.setAppDef(def.toString());
        AppRun.storeDefinition(def);
        UMainActivity activity = AppRun.restart(0).get();
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.main_linear_layout);
        for (int t = 0; adViews(layout) == 0 && t < 50; t++) {
            AppRun.run(100);
        }
        // The ad is expected as the last child of the layout. Keeping a reference lets the loop
        // below see when a refresh detaches it.
        View first = layout.getChildAt(layout.getChildCount() - 1);
        activity.refreshFragments();
        // Waits until the old view has been removed or a second AdView has appeared. A refresh
        // that adds an ad without removing the old one therefore fails the count of 1.
        for (int t = 0; first.getParent() != null && adViews(layout) == 1 && t < 50; t++) {
            AppRun.run(100);
        }
        assertEquals(1, adViews(layout));
    }

    private static JSONObject withBanner(int id) throws Exception {
        JSONObject def = AppRun.definition();
        def.getJSONArray("pages").getJSONObject(0).getJSONArray("moblets").getJSONObject(1)
                .getJSONObject("instance").put("id", id);
        return def;
    }

    /**
     * Counts only direct children of the layout; an AdView nested deeper would not be counted.
     */
    private static int adViews(ViewGroup layout) {
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                count++;
            }
        }
        return count;
    }
}
