/*
 * Drives the app's phone-subscription flow and checks the dialogs shown, the requests sent and the
 * polling delays. Requests go to StandInServer, or to a small HttpServer of the test's own when a
 * paid answer is needed. Before each start, a definition with a subscription product is stored and
 * served, and AppRun then restarts the app. The app's work runs on UniversoManager's worker
 * Handler, which is read by reflection, so the helpers wait for that queue and then idle the main
 * looper. The Robolectric clock is moved only where a delay is being measured.
 */
package mobi.jalvato.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.MainMenuFragment;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.DiskCache;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The number as the server side holds it, with the country code; the dialog shows it without,
     * as (11)987654321.
     */
    private static final String PHONE = "5511987654321";
    private static final String NONE = "Subscribe with your phone number to see all of the content.";

    /**
     * Set only by paidService and stopped after each test, so its port is freed.
     */
    private HttpServer paidServer;

    @After
    public void stopPaidServer() {
        if (paidServer != null) {
            paidServer.stop(0);
        }
    }

    /** Stores and serves a definition with a subscription product (at sdpUrl, or the stand-in's when null). */
    private static void paidDefinition(String sdpUrl) throws Exception {
        JSONObject def = AppRun.definition();
        def.getJSONObject("info").put("sdp_prod_id", "4711");
        if (sdpUrl != null) {
            def.getJSONObject("info").put("sdp_url", sdpUrl);
        }
        AppRun.storeDefinition(def);
        StandInServer.start();
        StandInServer.reset();
        StandInServer.setAppDef(def.toString());
    }

    /** Sends a subscription request for PHONE to the stand-in, as the carrier or another device would. */
    private static void sdp(String what) throws Exception {
        // Calls the StandInServer's sdp endpoint directly, outside the app, so the server is
        // already in a state (such as knowing the phone after userMsisdn) when the app starts.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + "sdp/" + what
                + "?app_id=1096212&prod_id=4711&msisdn=" + PHONE).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** A server of the test's own that answers as a paid subscription service would (the stand-in never does). */
    private String paidService(int createStatus) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        paidServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda change it; it stays true once any /create
        // has arrived.
        final boolean[] created = {false};
        paidServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            created[0] |= path.endsWith("/create");
            // /userMsisdn answers with PHONE, and every other path answers with a status: 1 until
            // a create has been seen, then createStatus. For example, paidService(0) makes the
            // checks after create answer 0.
            String body = path.endsWith("/userMsisdn") ? "{\"user_msisdn\":\"" + PHONE + "\"}"
                    : "{\"msg_app_main\":\"" + NONE + "\",\"subscription_date\":\"2024-01-05\",\"status\":"
                    + (created[0] ? createStatus : 1) + "}";
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        paidServer.start();
        return "http://127.0.0.1:" + paidServer.getAddress().getPort() + "/sdp/";
    }

    private static List<Map<String, String>> sent(String what) {
        return StandInServer.received("sdp_" + what);
    }

    /** Lets answers arrive without moving the clock, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds of real time; idle() runs only what is
        // due now, so the clock does not move.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean started() {
        for (Map<String, String> event : StandInServer.metrics()) {
            if (String.valueOf(event.get("extra")).endsWith("_appStarted")) {
                return true;
            }
        }
        return false;
    }

    private static Handler worker() throws Exception {
        // The manager keeps its worker Handler private; reflection reads it from the live
        // instance, which must already exist.
        Field field = UniversoManager.class.getDeclaredField("worker");
        field.setAccessible(true);
        return (Handler) field.get(UniversoManager.peekInstance());
    }

    /** Waits until the worker has done what it had to and the main thread has taken the results. */
    private static void drain() throws Exception {
        // A Handler runs its due jobs in order, so when this marker runs, every due job posted
        // before it has run; the ten-second limit fails the test instead of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        worker().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The main looper then runs what was posted to it, such as results from the worker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock past the start's delayed jobs (cache sweep, update check) and lets them end. */
    private static void settle() throws Exception {
        // Six seconds covers the delayed start jobs; the second drain finishes any work the main
        // thread put back on the worker while taking the first round's results.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        drain();
        drain();
    }

    /** The delay of the worker's next job (a check being polled), or a negative number when there is none. */
    private static long nextDelay() throws Exception {
        long next;
        do {
            drain();
            // A task time at or before now is due and not a poll delay, so the loop drains again
            // until the next task lies in the future or none is left.
            next = shadowOf(worker().getLooper()).getNextScheduledTaskTime().toMillis();
        } while (next > 0 && next <= SystemClock.uptimeMillis());
        return next - SystemClock.uptimeMillis();
    }

    /**
     * Polls as the class does, returning the delays before each check up to the first that is not waiting,
     * rounded up to 256 ms: the dialogs' frames move the clock a little after the first one is set.
     */
    private static List<Long> poll() throws Exception {
        List<Long> delays = new ArrayList<Long>();
        for (long delay = nextDelay(); delay > 0; delay = nextDelay()) {
            // Rounds up to a multiple of 256: 4090 gives (4090 + 255) / 256 = 16, times 256 =
            // 4096, while 4097 would give 4352.
            delays.add((delay + 255) / 256 * 256);
            // Moving the main clock by the delay makes the polled check due, and the next
            // nextDelay drains it.
            shadowOf(Looper.getMainLooper()).idleFor(delay, TimeUnit.MILLISECONDS);
        }
        return delays;
    }

    private static DialogFragment shown(UMainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment top = null;
        // The last fragment in the list with a showing dialog wins and is taken as the one on top;
        // null if no dialog shows.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                top = (DialogFragment) f;
            }
        }
        return top;
    }

    private static String text(Dialog dialog) {
        TextView msg = dialog.findViewById(R.id.msg);
        // The app's own dialogs have R.id.msg; an AlertDialog without it falls back to the
        // platform's message view.
        return String.valueOf((msg != null ? msg : (TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private static String text(UMainActivity activity) {
        DialogFragment f = shown(activity);
        return f.getClass().getSimpleName() + ": " + text(f.getDialog());
    }

    /** The messages of the dialogs shown from the given one on, whether still open or not. */
    private static String shownSince(int from) {
        List<String> texts = new ArrayList<String>();
        // getShownDialogs keeps every dialog shown so far, in order, so the list from the given
        // index on tells what came after it, even if those dialogs are closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(from, ShadowDialog.getShownDialogs().size())) {
            texts.add(text(dialog));
        }
        return String.join(" | ", texts);
    }

    /**
     * Needs an AlertDialog to be showing; if none is, shown returns null and this throws
     * NullPointerException.
     */
    private static void click(UMainActivity activity, int button) {
        ((AlertDialog) shown(activity).getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String s(UMainActivity activity, int id) {
        return activity.getString(id);
    }

    private static boolean locked(UMainActivity activity) {
        // A locked page leaves the main menu in the body.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag_body) instanceof MainMenuFragment;
    }

    /** Opens a paid page, gives the phone when asked for it and subscribes. */
    private static void subscribe(UMainActivity activity, String digits) {
        // Section 1 is a paid page, so opening it brings up the phone dialog.
        activity.selectSection(1);
        TextView phone = shown(activity).getDialog().findViewById(R.id.phone);
        if (digits != null) {
            phone.setText(digits);
        }
        // Whether typed or prefilled from the phone the server already knows, the field must show
        // the masked number.
        assertEquals("(11)987654321", phone.getText().toString());
        click(activity, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void lockedPageStaysLockedAndAsksForThePhone() throws Exception {
        paidDefinition(null);
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);

        // At start exactly two sdp calls go out, in this order: the phone lookup, then the check
        // with the product id.
        assertEquals("[POST /sdp/userMsisdn?app_id=1096212&language=en_us&platform=android&version=1,"
                + " POST /sdp/check?app_id=1096212&language=en_us&platform=android&version=1&prod_id=4711]",
                StandInServer.requests().stream().filter(r -> r.contains("/sdp/")).collect(Collectors.toList()).toString());
        activity.selectSection(1);
        assertEquals("PhoneInputDialog: " + NONE, text(activity));
        click(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(locked(activity) && shown(activity) == null && sent("create").isEmpty());
    }

    @Test
    public void createWaitsAndPollsUntilTheChargeFails() throws Exception {
        paidDefinition(null);
        // Registers the phone first, so the dialog comes up already filled and create carries
        // user_msisdn.
        sdp("userMsisdn");
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);
        settle();

        // The phone dialog that subscribe opens takes the next index, so adding 1 makes shownSince
        // skip it.
        int before = ShadowDialog.getShownDialogs().size() + 1;
        subscribe(activity, null);
        waitFor(() -> shown(activity) instanceof MessageDialog);
        assertEquals(s(activity, R.string.hlp_wait) + " | " + s(activity, R.string.hlp_subscr_wait), shownSince(before));
        // Two polls, after about 4 and 8 seconds, come before a check answers with something other
        // than waiting.
        assertEquals("[4096, 8192]", poll().toString());
        Map<String, String> create = sent("create").get(0);
        assertEquals(PHONE + " " + PHONE + " 4711", create.get("msisdn") + " " + create.get("user_msisdn") + " " + create.get("prod_id"));
        // One check at start plus the two polled checks.
        assertEquals(1 + 2, sent("check").size());

        click(activity, DialogInterface.BUTTON_POSITIVE);
        activity.selectSection(2);
        // After the failed charge, a paid page shows the unpaid message and stays locked.
        assertEquals("MessageDialog: " + s(activity, R.string.hlp_subscr_unpaid), text(activity));
        assertTrue(locked(activity));
    }

    @Test
    public void subscriptionPageShowsTheStateAndCancels() throws Exception {
        paidDefinition(null);
        // A create and two checks before the start put the StandInServer's subscription in the
        // state that section 7 then shows.
        sdp("create");
        sdp("check");
        sdp("check");
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);

        activity.selectSection(7);
        assertEquals("SubscribeConfirmDialog: Subscribe to " + s(activity, R.string.app_name) + " to see all of its content.",
                text(activity));
        // Declining the subscribe prompt leads to the cancel confirmation.
        click(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CancelConfirmDialog: " + s(activity, R.string.hlp_subscr_cancel), text(activity));
        click(activity, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(activity) instanceof MessageDialog);
        assertEquals("MessageDialog: " + s(activity, R.string.hlp_subscr_cancel_wait), text(activity));
        Map<String, String> cancel = sent("cancel").get(0);
        assertEquals(PHONE + " " + PHONE, cancel.get("msisdn") + " " + cancel.get("user_msisdn"));

        // The two checks sent above plus two sent by the app.
        waitFor(() -> sent("check").size() == 2 + 2);
        drain();
        click(activity, DialogInterface.BUTTON_POSITIVE);
        activity.selectSection(7);
        assertEquals("PhoneInputDialog: Your subscription is cancelled. Subscribe again with your phone number.",
                text(activity));
    }

    @Test
    public void stateAndPhonePersistAcrossStarts() throws Exception {
        paidDefinition(null);
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);
        settle();
        subscribe(activity, "11987654321");
        waitFor(() -> shown(activity) instanceof MessageDialog);
        assertEquals("MessageDialog: " + s(activity, R.string.hlp_subscr_wait_sms), text(activity));
        // With no phone known to the server, create goes out without user_msisdn and nothing is
        // polled; the app waits for the SMS instead.
        assertTrue(!sent("create").get(0).containsKey("user_msisdn") && nextDelay() < 0);

        UMainActivity second = AppRun.restart(500).get();
        // The second start makes the second check in all, and it carries the phone typed during
        // the first start.
        waitFor(() -> sent("check").size() == 2);
        drain();
        Map<String, String> check = sent("check").get(1);
        assertEquals(PHONE + " " + PHONE, check.get("msisdn") + " " + check.get("user_msisdn"));
        second.selectSection(1);
        assertEquals("MessageDialog: " + s(second, R.string.hlp_subscr_wait), text(second));

        UMainActivity third = AppRun.restart(500).get();
        waitFor(() -> sent("check").size() == 3);
        drain();
        assertEquals(2, sent("userMsisdn").size());
        third.selectSection(1);
        assertEquals("MessageDialog: " + s(third, R.string.hlp_subscr_unpaid), text(third));
    }

    @Test
    public void paidAnswerOpensThePageWithTheSubscriptionDate() throws Exception {
        // A status of 0 after create opens the paid page.
        paidDefinition(paidService(0));
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);

        subscribe(activity, null);
        waitFor(() -> !locked(activity));
        assertEquals("Gallery", activity.getTitle().toString());
        // A feed request with moblet_code=102 then carries the subscription date that the service
        // sent.
        waitFor(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("moblet_code=102")
                && r.contains("&page_index=1&subscription_date=2024-01-05")));
    }

    @Test
    public void pollingStopsAfterTheLongestDelay() throws Exception {
        // Status -1 never ends the wait, so the list shows the whole series: each delay doubles,
        // from 4096 up to 16384, and no poll follows.
        paidDefinition(paidService(-1));
        UMainActivity activity = AppRun.restart(500).get();
        waitFor(SubscriptionTest::started);
        settle();

        subscribe(activity, null);
        waitFor(() -> shown(activity) instanceof MessageDialog);
        assertEquals("[4096, 8192, 16384]", poll().toString());
    }

    @Test
    public void startWithoutNetworkOrEncryptionShowsAnErrorAndEnds() throws Exception {
        paidDefinition(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back before the second start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UMainActivity activity = AppRun.restart(500).get();
        assertEquals("ErrorDialog: " + s(activity, R.string.err_subscr_no_conn), text(activity));
        click(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        AppRun.newProcess();
        Field diskCache = UniversoManager.class.getDeclaredField("diskCache");
        diskCache.setAccessible(true);
        Field cipher = DiskCache.class.getDeclaredField("cipher");
        cipher.setAccessible(true);
        // Clearing the disk cache's cipher in the new process's manager makes the next start find
        // no encryption, so it shows err_not_compat and sends no check.
        cipher.set(diskCache.get(UniversoManager.getInstance(RuntimeEnvironment.getApplication())), null);
        UMainActivity second = Robolectric.buildActivity(UMainActivity.class).setup().get();
        AppRun.run(500);
        assertEquals("ErrorDialog: " + s(second, R.string.err_not_compat), text(second));
        assertTrue(sent("check").isEmpty());
    }
}
