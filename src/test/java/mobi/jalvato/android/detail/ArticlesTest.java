/*
 * Robolectric tests for the "Articles" page and its detail pager, run against StandInServer. They
 * cover cells and thumbnails, loading more pages, refresh and compose actions, posting, HTML
 * bodies, sharing, links, audio and video. openArticles resets the server, can store and serve a
 * changed definition, restarts the app, taps body row 0 and waits for the first content. The other
 * helpers read the fragment in R.id.frag_body, either an ArticleList or a MediaDetailFragment, and
 * poll with a 10 s limit.
 */
package mobi.jalvato.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    /**
     * Kept so a test can drive the activity's lifecycle, e.g. pause().resume() while audio is
     * preparing.
     */
    private ActivityController<UMainActivity> controller;
    private UMainActivity activity;

    /**
     * Every wait in these tests shares this 10 s limit.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        AppRun.until(condition, 10000);
    }

    /** Starts the app afresh (on a changed definition unless null), taps "Articles" and waits for its first page or item, or its "no content". */
    private void openArticles(JSONObject def) throws Exception {
        // The server is started first because an earlier step may have stopped it, then reset
        // before the app restarts.
        StandInServer.start();
        StandInServer.reset();
        if (def != null) {
            // The definition is both stored on the device and served, so the restarted app begins
            // on it and a later check finds the same one.
            AppRun.storeDefinition(def);
            StandInServer.setAppDef(def.toString());
        }
        controller = AppRun.restart(300);
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 0, 0);
        // Three outcomes end the wait: a one-item feed opens the pager, a feed with items fills
        // the list, and an empty feed shows err_no_data in body_text. && binds tighter than ||, so
        // each outcome is tested on its own.
        waitFor(() -> body() instanceof MediaDetailFragment || list() != null && list().getCount() > 0
                || body() instanceof ArticleList && activity.getString(R.string.err_no_data).equals(
                        ((TextView) body().getView().findViewById(R.id.body_text)).getText().toString()));
    }

    private void openArticles() throws Exception {
        openArticles(null);
    }

    /** The definition with the feed of another moblet on the "Articles" page. */
    private static JSONObject articlesFeed(int mobletId) throws Exception {
        JSONObject def = AppRun.definition();
        // Swaps the instance id of the first moblet on the first page; the tests use 106
        // (refreshable, no compose), 109 (one item) and 112 (empty feed).
        def.getJSONArray("pages").getJSONObject(0).getJSONArray("moblets").getJSONObject(0)
                .getJSONObject("instance").put("id", mobletId);
        return def;
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body);
    }

    private ListView list() {
        // Null whenever the body is not an ArticleList, so waits can test list() != null without a
        // failing cast.
        return body() instanceof ArticleList ? (ListView) body().getView().findViewById(R.id.prime) : null;
    }

    private String rowTitle(int position) {
        // Reads the fragment's items rather than views, so rows that are not laid out still have a
        // title; row 0 is the "Today" header.
        return ((ArticleList) body()).items.get(position).getTitle();
    }

    private void tapRow(int position) throws Exception {
        // Passes the position as both position and id; the 100 ms run lets the click's work
        // proceed before the test goes on.
        list().performItemClick(null, position, position);
        AppRun.run(100);
    }

    private String footerText() {
        // The footer's title shows lbl_more, or err_no_extra_data after a failed load.
        return ((TextView) list().findViewById(R.id.body_more).findViewById(R.id.ucell_title)).getText().toString();
    }

    /**
     * Builds a fresh menu on each call, so it reflects the current body fragment's action items.
     */
    private RoboMenu actionItems() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private MediaDetailFragment pager() throws Exception {
        // The body can already be a MediaDetailFragment before its pager field is set, so both are
        // awaited.
        waitFor(() -> body() instanceof MediaDetailFragment && ((MediaDetailFragment) body()).pager != null);
        return (MediaDetailFragment) body();
    }

    private View currentPage(MediaDetailFragment detail) throws Exception {
        // Page views carry their FeedItem as tag; for an HTML item the wait also ends without a
        // tagged view, and the result can then be null.
        FeedItem item = detail.pages.get(detail.pager.getCurrentItem());
        waitFor(() -> detail.pager.findViewWithTag(item) != null || detail.isHtmlItem(item));
        return detail.pager.findViewWithTag(item);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls yield successive
     * intents, then null.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Row 0 is a disabled header, and the count of 11 includes the footer. The thumbnail bitmap
     * must be exactly thumbWidth x thumbHeight, requested from image.php with the encoded file
     * URL, that size and crop=true.
     */
    @Test
    public void listShowsCellsByLayoutWithCroppedThumbnails() throws Exception {
        openArticles();
        assertEquals("Today", rowTitle(0));
        assertFalse(list().getAdapter().isEnabled(0));
        assertTrue(list().getAdapter().isEnabled(1));
        assertEquals(11, list().getCount()); // ten items and the footer
        UCell row = (UCell) list().getChildAt(1);
        assertEquals("Harbour festival opens on Friday",
                ((TextView) row.findViewById(R.id.ucell_title)).getText().toString());
        ImageView thumb = (ImageView) row.findViewById(R.id.ucell_image);
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(UCell.thumbWidth() + "x" + UCell.thumbHeight(), bitmap.getWidth() + "x" + bitmap.getHeight());
        assertTrue(StandInServer.requests().toString(), StandInServer.requests().contains("GET /media/image.php?url="
                + "http%3A%2F%2F127.0.0.1%3A47130%2Ffiles%2Fharbour.png&size=" + UCell.thumbWidth() + "x" + UCell.thumbHeight() + "&crop=true"));
    }

    /**
     * Moblet 109's feed has one item, so the page opens straight into the pager.
     */
    @Test
    public void aFeedOfOneItemOpensThatItem() throws Exception {
        openArticles(articlesFeed(109));
        MediaDetailFragment detail = pager();
        assertEquals(1, detail.pages.size());
        assertEquals("Council approves the new harbour plan", detail.pages.get(0).getTitle());
    }

    /**
     * Selecting the footer and reporting an idle scroll loads the next page: 11 rows become 16
     * items. The footer is then gone because that was the last page.
     */
    @Test
    public void footerAndScrollingLoadMoreUntilTheLastPage() throws Exception {
        openArticles();
        assertEquals(activity.getString(R.string.lbl_more), footerText());
        list().setSelection(10);
        AppRun.run(100);
        ((ArticleList) body()).onScrollStateChanged(list(), ArticleList.SCROLL_STATE_IDLE);
        waitFor(() -> list().getCount() == 16);
        assertEquals(0, list().getFooterViewsCount());
        assertEquals("Corrections", rowTitle(15));
    }

    /**
     * With the server stopped, tapping the footer at position 10 shows err_no_extra_data; after a
     * restart the same tap loads up to 16 rows.
     */
    @Test
    public void aFailedPageShowsAnErrorAndATapRetries() throws Exception {
        openArticles();
        StandInServer.stop();
        tapRow(10);
        waitFor(() -> footerText().equals(activity.getString(R.string.err_no_extra_data)));
        StandInServer.start();
        tapRow(10);
        waitFor(() -> list().getCount() == 16);
    }

    /**
     * Refresh replaces the body with a new ArticleList whose controller differs from the old one,
     * and it shows 11 rows again.
     */
    @Test
    public void refreshAndComposeShowByTheFeedsFlagsAndRefreshReloads() throws Exception {
        openArticles();
        assertNotNull(actionItems().findItem(R.id.ab_refresh));
        assertNotNull(actionItems().findItem(R.id.ab_compose));
        ArticleList first = (ArticleList) body();
        shadowOf(activity).clickMenuItem(R.id.ab_refresh);
        waitFor(() -> body() != first && list() != null && list().getCount() == 11);
        assertTrue(((ArticleList) body()).getController() != first.getController());

        // News is refreshable but takes no posts
        openArticles(articlesFeed(106));
        assertNotNull(actionItems().findItem(R.id.ab_refresh));
        assertNull(actionItems().findItem(R.id.ab_compose));
    }

    /**
     * Opens the compose dialog from the action bar and returns the latest AlertDialog Robolectric
     * saw.
     */
    private AlertDialog compose() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.ab_compose);
        AppRun.run(100);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Send stays disabled while a field is empty or, as "   " shows, only blank. The post becomes
     * row 0, with the name as title and the message as description. It goes out as GET
     * /moblets/post with moblet_code=101 and the URL-encoded content.
     */
    @Test
    public void sendStaysOffUntilNameAndMessageAreFilledAndThePostHeadsTheList() throws Exception {
        openArticles();
        AlertDialog dialog = compose();
        View send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.name)).setText("Ana");
        ((EditText) dialog.findViewById(R.id.msg)).setText("   ");
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.msg)).setText("See you at the quay!");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> "Ana".equals(rowTitle(0)));
        assertEquals("See you at the quay!", ((ArticleList) body()).items.get(0).getDescription());
        List<String> posts = StandInServer.requests();
        assertTrue(posts.toString(), posts.stream().anyMatch(r -> r.startsWith("GET /moblets/post?")
                && r.contains("moblet_code=101&") && r.contains("&user=Ana&content=See%20you%20at%20the%20quay!")));

        // the stand-in keeps it: the next start shows it first too
        activity = AppRun.restart(300).get();
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 0, 0);
        // The restarted app must list the post first, so the server returned it as part of the
        // feed.
        waitFor(() -> list() != null && list().getCount() > 0);
        assertEquals("Ana", rowTitle(0));
    }

    /**
     * Posting to moblet 112's empty feed opens the pager with the new post as its first page.
     */
    @Test
    public void aPostToAnEmptyFeedOpensIt() throws Exception {
        openArticles(articlesFeed(112));
        AlertDialog dialog = compose();
        ((EditText) dialog.findViewById(R.id.name)).setText("Ana");
        ((EditText) dialog.findViewById(R.id.msg)).setText("First!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Ana", pager().pages.get(0).getTitle());
    }

    /**
     * With the server stopped the send fails, err_send is toasted, and row 0 stays "Today".
     */
    @Test
    public void aFailedPostShowsErrSend() throws Exception {
        openArticles();
        AlertDialog dialog = compose();
        ((EditText) dialog.findViewById(R.id.name)).setText("Ana");
        ((EditText) dialog.findViewById(R.id.msg)).setText("Hello");
        StandInServer.stop();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.err_send), ShadowToast.getTextOfLatestToast());
        assertEquals("Today", rowTitle(0));
    }

    /**
     * Tapping row 3 opens page 2, and the adapter holds 8 items plus the trailing "more" page. On
     * page 8 a failed load shows the error, and a tap after restarting loads 5 more pages. That
     * makes 13 pages with no "more" page, and the pager stays on index 8.
     */
    @Test
    public void thePagerOpensOnTheTappedItemSwipesAndItsMorePageLoadsTheNextPage() throws Exception {
        openArticles();
        tapRow(3);
        MediaDetailFragment detail = pager();
        assertEquals(2, detail.pager.getCurrentItem());
        assertEquals("Library extends its hours", detail.pages.get(2).getTitle());
        assertEquals(8 + 1, detail.pager.getAdapter().getCount());
        detail.pager.setCurrentItem(3);
        View page = currentPage(detail);
        assertEquals("Weekend weather: sunny spells", ((TextView) page.findViewById(R.id.ucell_title)).getText().toString());
        ImageView image = (ImageView) page.findViewById(R.id.ucell_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // the "more" page: a failed load shows the error, a tap on it retries
        StandInServer.stop();
        detail.pager.setCurrentItem(8);
        waitFor(() -> detail.pager.findViewById(R.id.body_more) != null);
        TextView more = (TextView) detail.pager.findViewById(R.id.body_more).findViewById(R.id.ucell_title);
        waitFor(() -> more.getText().toString().equals(activity.getString(R.string.err_no_extra_data)));
        StandInServer.start();
        more.performClick();
        waitFor(() -> detail.pages.size() == 13);
        assertEquals(13, detail.pager.getAdapter().getCount());
        assertEquals(8, detail.pager.getCurrentItem());
    }

    @Test
    public void htmlBodiesLoadInAWebViewAndShareSharesTheArticle() throws Exception {
        openArticles();
        tapRow(1);
        MediaDetailFragment detail = pager();
        WebView web = null;
        // Every pager child is scanned; web keeps the last description view that is a WebView.
        for (int i = 0; i < detail.pager.getChildCount(); i++) {
            View description = detail.pager.getChildAt(i).findViewById(R.id.ucell_description);
            web = description instanceof WebView ? (WebView) description : web;
        }
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Three days of <b>boats, music and food</b>"));
        assertNotNull(actionItems().findItem(R.id.ab_share));
        shadowOf(activity).clickMenuItem(R.id.ab_share);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1:47130/articles/harbour-festival", send.getStringExtra(Intent.EXTRA_TEXT));

        // links: the shop link sends the "shop" event, another does not
        StandInServer.clearReceived();
        String shop = "http://127.0.0.1:47130/catalog/product/view/id/42";
        // true means the app handles the link itself; each link is opened through a started
        // ACTION_VIEW-style intent with that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shop));
        assertEquals(shop, started().getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:47130/festival/programme"));
        assertEquals("http://127.0.0.1:47130/festival/programme", started().getDataString());
        waitFor(() -> StandInServer.metrics().size() > 0);
        // After the first metric arrives, a further 300 ms lets any extra events land, so the
        // count of exactly one "shop" event is meaningful.
        AppRun.run(300);
        List<Map<String, String>> events = StandInServer.metrics();
        events.removeIf(e -> !"shop".equals(e.get("event")));
        assertEquals(1, events.size());
        assertEquals(shop, events.get(0).get("url"));
    }

    private void tapImage(MediaDetailFragment detail, int position) throws Exception {
        // Shows the page first so its view exists before its image is clicked.
        detail.pager.setCurrentItem(position);
        currentPage(detail).findViewById(R.id.ucell_image).performClick();
        AppRun.run(100);
    }

    /** The festival article's pages, after a tap on the audio item, whose player prepares for preparationDelay ms. */
    private MediaDetailFragment tapTheBriefing(int preparationDelay) throws Exception {
        // MediaInfo gives briefing.wav a 300000 ms duration and the given preparation delay; row 8
        // opens the festival article, whose page 6 is the audio item.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:47130/files/briefing.wav"),
                new ShadowMediaPlayer.MediaInfo(300000, preparationDelay));
        openArticles();
        tapRow(8);
        MediaDetailFragment detail = pager();
        tapImage(detail, 6);
        return detail;
    }

    @Test
    public void audioPlaysInTheAppVideoOpensAPlayerAndALinkItemItsWatchUrl() throws Exception {
        MediaDetailFragment detail = tapTheBriefing(0);
        waitFor(() -> detail.controller != null && detail.controller.isShowing());
        assertNull(started());

        tapImage(detail, 7);
        Intent video = started();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("http://127.0.0.1:47130/files/festival.avi", video.getDataString());

        detail.pager.setCurrentItem(8);
        waitFor(() -> detail.pages.size() == 13);
        tapImage(detail, 8);
        assertEquals("http://m.youtube.com/watch?v=mayor2024", started().getDataString());
    }

    /**
     * With a 1000 ms preparation delay the pause stops the player still preparing. A new tap then
     * plays with controls. After 1.5 s, past the old delay, hiding and tapping the same item again
     * shows the controls of the player that plays.
     */
    @Test
    public void audioStoppedWhilePreparingLeavesTheNextPlaybackItsControls() throws Exception {
        MediaDetailFragment detail = tapTheBriefing(1000);
        controller.pause().resume(); // still preparing: the pause stops that player
        tapImage(detail, 6);
        waitFor(() -> detail.controller != null && detail.controller.isShowing());
        AppRun.run(1500);
        detail.controller.hide();
        tapImage(detail, 6); // the same item again shows the controls of the player that plays
        assertTrue(detail.controller.isShowing());
    }

    /**
     * With enable_content_share false, share is missing and the video goes through video.php. Its
     * size s is the screen size with each side rounded down to even by & ~1, e.g. 1081x1921 gives
     * 1080x1920.
     */
    @Test
    public void withSharingOffAVideoOpensThroughVideoPhpAndShareIsHidden() throws Exception {
        JSONObject def = AppRun.definition();
        def.getJSONObject("info").put("enable_content_share", false);
        openArticles(def);
        tapRow(9);
        MediaDetailFragment detail = pager();
        assertNull(actionItems().findItem(R.id.ab_share));
        tapImage(detail, 7);
        Intent video = started();
        assertEquals("video/*", video.getType());
        assertEquals("http://127.0.0.1:47130/media/video.php?profile=android&url="
                + "http%3A%2F%2F127.0.0.1%3A47130%2Ffiles%2Ffestival.avi&s="
                + (UCell.screenWidth() & ~1) + "x" + (UCell.screenHeight() & ~1), video.getDataString());
    }
}
