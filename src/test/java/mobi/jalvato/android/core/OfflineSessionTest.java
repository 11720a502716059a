package mobi.jalvato.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest {
    /** Starts the app on the bundled definition with the offline cache on, as stored and as served. */
    private static UMainActivity startOffline() throws Exception {
        JSONObject def = AppRun.definition();
        def.getJSONObject("info").put("enable_cache", true);
        // The articles of a small feed of two.
        def.getJSONArray("pages").getJSONObject(0).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", 111);
        StandInServer.start();
        StandInServer.reset();
        StandInServer.setAppDef(def.toString());
        AppRun.storeDefinition(def);
        return AppRun.restart(0).get();
    }

    private static Fragment sync(UMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("o");
    }

    @Test
    public void aSyncFetchesEveryPageAndItsImagesAndThePagesThenOpenWithTheServerDown() throws Exception {
        UMainActivity activity = startOffline();
        AppRun.until(() -> sync(activity) == null, 20000);
        // The progress went up to the last image before the dialog closed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());

        List<String> requests = StandInServer.requests();
        // Every page that sends a request; frames (104, 107), the sub-menu and the blocked page (108) send none.
        for (int code : new int[] {111, 102, 103, 105, 106, 104, 107, 108}) {
            assertEquals("moblet " + code, code != 104 && code != 107 && code != 108,
                    requests.stream().anyMatch(r -> r.contains("moblet_code=" + code + "&")));
        }
        // The articles' thumbnails and images, and the image in an article's HTML.
        assertTrue(requests.stream().anyMatch(r -> r.contains("image.php?url=") && r.contains("files%2Fshop.png")));
        assertTrue(requests.stream().anyMatch(r -> r.contains("image.php?url=") && r.contains("files%2Fheader.png")));
        assertTrue(requests.contains("GET /files/banner.png"));

        UMainActivity offline = AppRun.restartOffline(0).get();
        AppRun.until(() -> sync(offline) == null, 20000);
        ListView menu = offline.findViewById(R.id.mm_body);
        menu.performItemClick(null, 0, 0);
        AppRun.until(() -> offline.findViewById(R.id.prime) instanceof ListView
                && offline.findViewById(R.id.prime).getVisibility() == View.VISIBLE, 5000);
        assertEquals(2, ((ListView) offline.findViewById(R.id.prime)).getAdapter().getCount());
        // The images too come from the encrypted disk cache, whose key is the one of the first start.
        String thumb = ImageLoader.buildImageUrl(StandInServer.BASE + "files/shop.png", UCell.thumbWidth(), UCell.thumbHeight(), 2);
        assertNotNull(UniversoManager.peekInstance().fetchBytes(thumb, thumb, 1, false));
        assertFalse(StandInServer.isRunning());
    }

    @Test
    public void anErrorAnswerIsNoContent() throws Exception {
        AppRun.start(0);
        String missing = StandInServer.BASE + "files/none.png";
        assertNull(UniversoManager.peekInstance().fetchBytes(missing, missing, 1, false));
    }
}
