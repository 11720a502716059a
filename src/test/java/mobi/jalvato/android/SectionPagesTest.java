/*
 * Drives the app's gallery, map, web and sub-menu pages end to end under Robolectric. Each test
 * starts UMainActivity through AppRun, taps a main-menu entry by position and polls with waitFor
 * until the page's fragment and content appear. Checks read the view tree, the intents the
 * activity started and, in one case, the requests the local server received. The gallery viewer is
 * steered with synthesized MotionEvents sent to its pager, so the pager, ZoomImageView and the
 * overlay handle them as they would a finger.
 */
package mobi.jalvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.ViewPagerHalt;
import mobi.jalvato.android.gallery.GalleryDetailFragment;
import mobi.jalvato.android.gallery.GalleryGrid;
import mobi.jalvato.android.frame.WebFragment;
import mobi.jalvato.android.menu.MenuFragment;
import mobi.jalvato.android.moblet.map.MapFragment;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The gallery, map, web and sub-menu pages, opened from the main menu against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SectionPagesTest {
    /**
     * Positions of the entries in the main menu. withMap and the sub-menu test also use them as
     * indexes into the definition's pages array, so the two orders must match.
     */
    private static final int GALLERY = 1, MAP = 2, WEB = 3, MORE = 5;

    private UMainActivity activity;

    /**
     * Gives each wait 10 seconds; AppRun.until runs the app in 100 ms steps and throws an
     * AssertionError when the time runs out.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        AppRun.until(condition, 10000);
    }

    /** Taps the main menu's entry and waits for the page's fragment. */
    private <T extends Fragment> T open(int entry, final Class<T> type) throws Exception {
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, entry, entry);
        // The menu click only starts a fragment transaction and a data load, so the body is polled
        // until it has the expected type.
        waitFor(() -> type.isInstance(body()));
        return type.cast(body());
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    /** The text of the share chooser the app started last. */
    private String shared() {
        // getNextStartedActivity consumes the intent, so each call returns the next one started;
        // the chooser carries the share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean hasBitmap(ImageView view) {
        // Any other drawable, or none, counts as not loaded yet.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the app with a changed definition, which the stand-in serves too. */
    private void startWith(JSONObject def) throws Exception {
        StandInServer.start();
        StandInServer.reset();
        // The server serves the changed definition, and storeDefinition keeps it on disk as a
        // newer generation, so the restarted process uses it either way.
        StandInServer.setAppDef(def.toString());
        AppRun.storeDefinition(def);
        activity = AppRun.restart(500).get();
    }

    private static JSONObject withMap(JSONObject def, int mobletId) throws Exception {
        // Gives the map page's first moblet another id, so the server answers with a different
        // place.
        def.getJSONArray("pages").getJSONObject(MAP).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", mobletId);
        return def;
    }

    // ---- Gallery

    private GalleryDetailFragment viewer;

    private ImageView photo() {
        // Pages are tagged with their FeedItem, so the current page's view is found the same way
        // PagerFragment finds its cells.
        View page = viewer.pager.findViewWithTag(viewer.pages.get(viewer.pager.getCurrentItem()));
        return (ImageView) page.findViewById(R.id.ucell_image);
    }

    /** The thumbnails shown, in rows of three. */
    private static List<ImageView> thumbs(ListView rows) {
        List<ImageView> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only rows tagged with a FeedItem hold thumbnails, so the footer row adds none; a
            // row's first three children are its cells.
            for (int j = 0; row.getTag() instanceof FeedItem && j < 3; j++) {
                list.add((ImageView) ((ViewGroup) row).getChildAt(j));
            }
        }
        return list;
    }

    private static ImageView thumb(ListView rows, String title) {
        for (ImageView view : thumbs(rows)) {
            // Cells without a tag are skipped before the cast.
            if (view.getTag() != null && title.equals(((FeedItem) view.getTag()).getTitle())) {
                return view;
            }
        }
        return null;
    }

    /** Taps the 5th photo of the grid and waits for the viewer to show it. */
    private void openPhoto5() throws Exception {
        activity = AppRun.start(500).get();
        GalleryGrid grid = open(GALLERY, GalleryGrid.class);
        final ListView rows = (ListView) grid.getView().findViewById(R.id.prime);
        waitFor(() -> thumb(rows, "Photo 5") != null);
        thumb(rows, "Photo 5").performClick();
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The viewer is searched for among all fragments because it shows in a dialog, not
                // in the body; it counts only once its pager exists.
                if (f instanceof GalleryDetailFragment && ((GalleryDetailFragment) f).pager != null) {
                    viewer = (GalleryDetailFragment) f;
                }
            }
            return viewer != null && hasBitmap(photo());
        });
    }

    private static void touch(View view, long time, int action, float x) {
        // A single-pointer event at the given x and a fixed y of 200, with equal down time and
        // event time.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 200, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        // A drag of 280 px to the left over 100 ms, in 70 px steps every 20 ms, ending with the
        // up; idling then lets the pager settle.
        touch(viewer.pager, t, MotionEvent.ACTION_DOWN, 300);
        for (int i = 1; i <= 4; i++) {
            touch(viewer.pager, t + 20 * i, MotionEvent.ACTION_MOVE, 300 - 70 * i);
        }
        touch(viewer.pager, t + 100, MotionEvent.ACTION_UP, 20);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A single tap on the photo, confirmed once the double-tap time has passed. */
    private void tap() throws Exception {
        long t = SystemClock.uptimeMillis();
        // A 50 ms press in one spot. Running for 400 ms lets the double-tap timeout pass, so
        // ZoomImageView reports a single tap as a click.
        touch(viewer.pager, t, MotionEvent.ACTION_DOWN, 160);
        touch(viewer.pager, t + 50, MotionEvent.ACTION_UP, 160);
        AppRun.run(400);
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps whose downs are 150 ms apart, close enough to count as a double tap. The
        // events go through the pager, so they reach the photo only as the pager passes them on.
        for (long at : new long[] {t, t + 150}) {
            touch(viewer.pager, at, MotionEvent.ACTION_DOWN, 160);
            touch(viewer.pager, at + 50, MotionEvent.ACTION_UP, 160);
        }
    }

    @Test
    public void galleryShowsRowsOfThreeThumbnailsAndLoadsMore() throws Exception {
        activity = AppRun.start(500).get();
        final GalleryGrid grid = open(GALLERY, GalleryGrid.class);
        final ListView rows = (ListView) grid.getView().findViewById(R.id.prime);
        waitFor(() -> {
            for (ImageView view : thumbs(rows)) {
                if (view.getTag() != null && !hasBitmap(view)) {
                    return false;
                }
            }
            return thumbs(rows).size() >= 6;
        });
        // 10 photos in rows of three take ceil(10/3) = 4 rows; Photo 4 and Photo 6 are items 3 and
        // 5, both in the second row.
        assertEquals(10, grid.items.size());
        assertEquals(4 + 1, rows.getCount()); // 10 photos in 4 rows, and the "more" footer
        assertEquals(thumb(rows, "Photo 4").getParent(), thumb(rows, "Photo 6").getParent());

        // Clicking the footer's position asks for the next page. 13 photos need 5 rows and, since
        // this is the last page, no footer.
        rows.performItemClick(rows.getChildAt(rows.getChildCount() - 1), rows.getCount() - 1, 0);
        waitFor(() -> grid.items.size() == 13);
        assertEquals(5, rows.getCount()); // the last page: no footer
    }

    @Test
    public void tappingAPhotoOpensTheViewerOnItWhereSwipesTapsAndTheOverlayWork() throws Exception {
        openPhoto5();
        assertTrue(viewer.getDialog().isShowing());
        // Position 4 is the fifth photo, counting from 0.
        assertEquals(4, viewer.pager.getCurrentItem());
        View overlay = viewer.getView().findViewById(R.id.overlay);
        assertEquals("Photo 5", text(overlay, R.id.title));

        // The swipe moves to the next page, whose photo and overlay title load afterwards.
        swipeLeft();
        assertEquals(5, viewer.pager.getCurrentItem());
        waitFor(() -> hasBitmap(photo()) && "Photo 6".equals(text(overlay, R.id.title)));

        // The overlay starts hidden, and each confirmed tap toggles it.
        assertEquals(View.GONE, overlay.getVisibility());
        tap();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(hasBitmap((ImageView) overlay.findViewById(R.id.main_banner)));
        // The title shares and the banner opens its link; each is checked through the intent
        // started last.
        overlay.findViewById(R.id.title).performClick();
        assertEquals("http://127.0.0.1:47130/files/more.png", shared());
        overlay.findViewById(R.id.main_banner).performClick();
        assertEquals("http://127.0.0.1:47130/click", shadowOf(activity).getNextStartedActivity().getDataString());
        tap();
        assertEquals(View.GONE, overlay.getVisibility());

        overlay.findViewById(R.id.close).performClick();
        // Dismissal finishes on the looper, so the fragment is removed only after running.
        AppRun.run(100);
        assertFalse(viewer.isAdded());
    }

    @Test
    public void aZoomedPhotoHaltsThePagerUntilZoomedOut() throws Exception {
        openPhoto5();
        ViewPagerHalt pager = (ViewPagerHalt) viewer.pager;
        float[] fit = new float[9], zoomed = new float[9];
        // Value 0 of the nine matrix values is the x scale.
        photo().getImageMatrix().getValues(fit);

        doubleTap();
        photo().getImageMatrix().getValues(zoomed);
        // A double tap zooms to 2.5 times the fit, so the x scale must exceed twice the fitted
        // one.
        assertTrue(zoomed[0] > fit[0] * 2);
        assertTrue(pager.isHalted());
        swipeLeft(); // pans the photo
        // While halted the pager neither intercepts nor handles the drag, so it stays on the fifth
        // photo.
        assertEquals(4, pager.getCurrentItem());

        doubleTap();
        // The second double tap resets to the fit, which releases the pager, so the same swipe now
        // pages.
        assertFalse(pager.isHalted());
        swipeLeft();
        assertEquals(5, pager.getCurrentItem());
    }

    // ---- Map

    @Test
    public void mapShowsAddressDescriptionAndTheImageAtTheSizeAskedAndSharesTheAddress() throws Exception {
        activity = AppRun.start(500).get();
        final View map = open(MAP, MapFragment.class).getView();
        final ImageView image = (ImageView) map.findViewById(R.id.ucell_image);
        waitFor(() -> hasBitmap(image));
        assertEquals("12 Harbour Street, Port Town", text(map, R.id.ucell_title));
        assertEquals("Our shop by the harbour, open every day", text(map, R.id.ucell_description));
        assertEquals(View.VISIBLE, map.findViewById(R.id.prime).getVisibility());
        // The image is requested at the view's size, so the bitmap matches the view pixel for
        // pixel.
        assertEquals(image.getWidth(), image.getDrawable().getIntrinsicWidth());
        assertEquals(image.getHeight(), image.getDrawable().getIntrinsicHeight());

        // Sharing from the action bar sends the address as text.
        activity.onActionItemSelected(R.id.ab_share);
        assertEquals("12 Harbour Street, Port Town", shared());
    }

    @Test
    public void aMapAnswerWithoutImageShowsNoDataAndOneWithoutAddressStillShowsTheImage() throws Exception {
        startWith(withMap(AppRun.definition(), 109)); // a place with no position: no image
        final View map = open(MAP, MapFragment.class).getView();
        waitFor(() -> map.findViewById(R.id.body_text).getVisibility() == View.VISIBLE);
        // The no-data message replaces the content, and the spinner is hidden.
        assertEquals(activity.getString(R.string.err_no_data), text(map, R.id.body_text));
        assertEquals(View.GONE, map.findViewById(R.id.body_progress).getVisibility());

        // A second start in the same test: startWith resets the server and starts a new process.
        startWith(withMap(AppRun.definition(), 110)); // a place with no address
        final View unnamed = open(MAP, MapFragment.class).getView();
        waitFor(() -> hasBitmap((ImageView) unnamed.findViewById(R.id.ucell_image)));
        assertEquals("The old lighthouse", text(unnamed, R.id.ucell_description));
        assertEquals(View.GONE, unnamed.findViewById(R.id.body_progress).getVisibility());
    }

    // ---- Web

    @Test
    public void webPageLoadsTheFrameUrlAndItsLinksGoThroughOpenUrl() throws Exception {
        activity = AppRun.start(500).get();
        final WebView web = (WebView) open(WEB, WebFragment.class).getView().findViewById(R.id.prime);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:47130/frame/page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // Robolectric loads no page, so onPageFinished is called by hand; it makes the WebView
        // visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:47130/frame/page.html");
        assertEquals(View.VISIBLE, web.getVisibility());
        // The app takes over a followed link and opens it with an ACTION_VIEW intent for that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:47130/frame/site.html"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:47130/frame/site.html", view.getDataString());
    }

    @Test
    public void webPageWithoutNetworkShowsNoConnection() throws Exception {
        activity = AppRun.start(500).get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears earlier requests, so only those sent after opening the page are checked.
        StandInServer.clearReceived();
        View web = open(WEB, WebFragment.class).getView();
        AppRun.run(500);
        assertEquals(activity.getString(R.string.err_no_conn), text(web, R.id.body_text));
        assertEquals(View.VISIBLE, web.findViewById(R.id.body_text).getVisibility());
        // No request carrying that moblet code reached the server.
        assertFalse(StandInServer.requests().toString().contains("moblet_code=104"));
    }

    // ---- Sub-menu

    @Test
    public void subMenuShowsItsEntriesWithIconsAndEachOpensItsPage() throws Exception {
        activity = AppRun.start(500).get();
        ListView entries = (ListView) open(MORE, MenuFragment.class).getView().findViewById(R.id.prime);
        // The sub-menu has two entries, each with a left compound drawable as its icon.
        assertEquals(2, entries.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView entry = (TextView) entries.getChildAt(i);
            assertEquals(i == 0 ? "News" : "Site", entry.getText().toString());
            assertNotNull(entry.getCompoundDrawables()[0]);
        }
        // Opening Site shows a WebFragment titled with the entry's name that loads its frame.
        entries.performItemClick(entries.getChildAt(1), 1, 1);
        waitFor(() -> body() instanceof WebFragment);
        assertEquals("Site", activity.getTitle().toString());
        final WebView web = (WebView) body().getView().findViewById(R.id.prime);
        waitFor(() -> "http://127.0.0.1:47130/frame/site.html".equals(shadowOf(web).getLastLoadedUrl()));

        // Back returns to the sub-menu; its list is looked up again because the view is new.
        activity.onBackPressed();
        waitFor(() -> body() instanceof MenuFragment);
        entries = (ListView) body().getView().findViewById(R.id.prime);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        // ArticleList is matched by simple name only.
        waitFor(() -> body() != null && body().getClass().getSimpleName().equals("ArticleList"));
        assertEquals("News", activity.getTitle().toString());
    }

    @Test
    public void aRecycledSubMenuRowDoesNotKeepTheIconOfTheRowBefore() throws Exception {
        JSONObject def = AppRun.definition();
        JSONArray entries = def.getJSONArray("pages").getJSONObject(MORE).getJSONArray("entries");
        entries.getJSONObject(1).put("icon", JSONObject.NULL); // "Site" has no icon
        startWith(def);
        ListView list = (ListView) open(MORE, MenuFragment.class).getView().findViewById(R.id.prime);
        // Row 0, built without a view to reuse, has an icon.
        TextView news = (TextView) list.getAdapter().getView(0, null, list);
        assertNotNull(news.getCompoundDrawables()[0]);
        // Passing the News row as convertView imitates a recycled row. Site has no icon, so the
        // adapter must clear the one News left behind.
        TextView site = (TextView) list.getAdapter().getView(1, news, list);
        assertEquals("Site", site.getText().toString());
        assertNull(site.getCompoundDrawables()[0]);
    }
}
