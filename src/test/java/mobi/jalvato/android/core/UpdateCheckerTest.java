/*
 * Robolectric tests that run the app against StandInServer. They check that a changed app
 * definition is shown at once, stored as a numbered generation and reloaded on the next start.
 * They also check that a definition with a higher major version leads to an update dialog, an APK
 * download with a progress dialog, and then an installer or browser intent. Each test starts the
 * app through AppRun, then changes what StandInServer serves and polls with AppRun.until until the
 * app reacts. Small helpers find fragments by type, read list rows and progress values, and build
 * the newer definition.
 */
package mobi.jalvato.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.app.CancelableProgressDialog;
import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.app.UpdateAppDialog;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Base URL of the files StandInServer serves; used for the new page's icon and for the URL
     * expected in the stored hash list.
     */
    private static final String FILES = StandInServer.BASE + "files/";

    /**
     * Joins the text of every adapter row with commas, e.g. two rows give "Stories,Gallery"; each
     * row view is cast to TextView, so only adapters whose rows are TextViews fit.
     */
    private static String rows(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(i > 0 ? "," : "").append(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        return titles.toString();
    }

    /**
     * Returns the first fragment of the requested type held by the support FragmentManager, or
     * null if none matches; tests treat null as "that dialog is not shown".
     */
    private static <T extends Fragment> T find(UMainActivity activity, Class<T> kind) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        return null;
    }

    /**
     * Presses a button of the shown AlertDialog, e.g. DialogInterface.BUTTON_POSITIVE; getDialog()
     * is used without a null check, so the fragment's dialog must already exist.
     */
    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    /**
     * Returns -1 while no CancelableProgressDialog is present, so a wait on progress(activity) > 0
     * holds only once a download has started reporting.
     */
    private static int progress(UMainActivity activity) {
        CancelableProgressDialog dialog = find(activity, CancelableProgressDialog.class);
        return dialog == null ? -1 : ((ProgressDialog) dialog.getDialog()).getProgress();
    }

    /** The bundled definition with a higher major version and this update URL. */
    private static String nextMajor(String androidUrl) throws Exception {
        JSONObject def = AppRun.definition();
        // put returns the same JSONObject, so both values chain onto "info"; the serialised whole
        // definition is what StandInServer.setAppDef expects.
        def.getJSONObject("info").put("majorVersion", 2).put("androidUrl", androidUrl);
        return def.toString();
    }

    /**
     * The newer definition is served only after the app has started, and the helper then waits up
     * to 10 s for the app's check to bring up an UpdateAppDialog.
     */
    private static UMainActivity askForUpdate(String androidUrl) throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        StandInServer.setAppDef(nextMajor(androidUrl));
        AppRun.until(() -> find(activity, UpdateAppDialog.class) != null, 10000);
        return activity;
    }

    /**
     * Renames the first page and adds an eighth page with an icon from FILES. It checks the rows,
     * the stored generation 1 and the image requests. Then it checks an offline restart and a
     * second, identical check that stores generation 2.
     */
    @Test
    public void aChangedDefinitionShowsAtOnceAndIsLoadedFromStorageOnTheNextStart() throws Exception {
        JSONObject def = AppRun.definition();
        JSONArray pages = def.getJSONArray("pages");
        pages.getJSONObject(0).put("name", "Stories");
        // org.json accepts single-quoted strings when parsing, which keeps the nested page literal
        // readable.
        pages.put(new JSONObject("{'id':208,'name':'Offers','icon':'" + FILES + "banner.png','moblets':[{'type':"
                + "{'superClass':'ulist','proxy':'" + StandInServer.BASE + "moblets/'},'instance':{'id':109}}]}"));
        UMainActivity activity = AppRun.start(500).get();
        StandInServer.setAppDef(def.toString());
        ListView drawer = activity.findViewById(R.id.mm_left);
        // Eight rows means the seven bundled pages plus "Offers", matching the eight names in
        // menu.
        AppRun.until(() -> drawer.getCount() == 8, 10000);

        String menu = "Stories,Gallery,Map,Web,Shop,More,Soon,Offers";
        assertEquals(menu, rows(drawer));
        ListView body = activity.findViewById(R.id.mm_body);
        assertEquals(8, body.getCount());
        // Row 7 is "Offers"; index 0 of getCompoundDrawables is the left drawable, which must hold
        // the fetched icon as a bitmap.
        assertTrue(((TextView) body.getAdapter().getView(7, null, body)).getCompoundDrawables()[0] instanceof BitmapDrawable);
        // Stored as generation 1; of the images only the new icon was fetched.
        File dir = activity.getFilesDir();
        assertEquals(def.toString(), new String(Files.readAllBytes(new File(dir, "appDef.json.1").toPath()), StandardCharsets.UTF_8));
        assertEquals(FILES + "banner.png\n", new String(Files.readAllBytes(new File(dir, "fileHash.1").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, StandInServer.requests().stream().filter(r -> r.contains("size=112x112")).count());

        // Without the server the body rows can only come from the stored appDef.json.1.
        activity = AppRun.restartOffline(500).get();
        assertEquals(menu, rows(activity.findViewById(R.id.mm_body)));

        // A later check stores the same definition again without its images, which are still found in generation 1.
        StandInServer.start();
        StandInServer.setAppDef(def.toString());
        AppRun.until(() -> new File(dir, "fileHash.2").exists(), 10000);
        // Length 0 means generation 2 lists no fetched files, because the banner already exists in
        // generation 1.
        assertEquals(0, new File(dir, "fileHash.2").length());
        assertArrayEquals(Files.readAllBytes(new File(dir, "0.1").toPath()), UniversoManager.peekInstance().readFile(null, FILES + "banner.png"));
    }

    /**
     * Yes downloads from BASE + "apk" and leads to an ACTION_VIEW intent with the package MIME
     * type, a content URI and a read grant. The bytes behind that URI must equal
     * stubs/data/apk/app.apk.
     */
    @Test
    public void aNewMajorVersionAsksToUpdateAndYesHandsTheDownloadedPackageToTheInstaller() throws Exception {
        UMainActivity activity = askForUpdate(StandInServer.BASE + "apk");
        click(find(activity, UpdateAppDialog.class), DialogInterface.BUTTON_POSITIVE);
        // Waiting for progress first shows the progress dialog was up during the download, before
        // the intent arrives.
        AppRun.until(() -> progress(activity) > 0, 5000);
        AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // What the installer reads through the URI (left open: closing it needs java.io opened to Robolectric).
        byte[] apk = Files.readAllBytes(Paths.get("stubs/data/apk/app.apk"));
        byte[] read = new byte[apk.length];
        DataInputStream in = new DataInputStream(activity.getContentResolver().openInputStream(install.getData()));
        in.readFully(read);
        assertArrayEquals(apk, read);
        // read returning -1 proves the stream ends exactly after the APK's bytes.
        assertEquals(-1, in.read());
        assertNull(find(activity, CancelableProgressDialog.class));
        // An update of the app is not stored as a definition.
        assertFalse(new File(activity.getFilesDir(), "appDef.json.1").exists());
    }

    /**
     * Serves the newer definition, then taps body row 3 so its request gets an answer from a newer
     * definition and the download starts with no update dialog. Cancel on the progress dialog must
     * leave no intent, no dialog and no update.apk.
     */
    @Test
    public void anOutdatedAnswerStartsTheDownloadAndCancelStopsIt() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        StandInServer.setAppDef(nextMajor(StandInServer.BASE + "apk"));
        // The web page asks for its frame once it is shown.
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 3, 3);
        AppRun.until(() -> progress(activity) > 0, 5000);
        click(find(activity, CancelableProgressDialog.class), DialogInterface.BUTTON_NEGATIVE);
        // Giving the download 2.5 s to finish makes the three checks below fail if cancel had not
        // stopped it.
        AppRun.run(2500);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(find(activity, CancelableProgressDialog.class));
        assertFalse(new File(activity.getExternalFilesDir(null), "update.apk").exists());
    }

    /**
     * Once a download runs, the check after start restarts it: /apk is requested twice, and one
     * install intent follows.
     */
    @Test
    public void theCheckAfterStartRestartsARunningDownloadInOneProgressDialog() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        StandInServer.setAppDef(nextMajor(StandInServer.BASE + "apk"));
        ((ListView) activity.findViewById(R.id.mm_body)).performItemClick(null, 3, 3);
        AppRun.until(() -> progress(activity) > 0, 5000);
        // Advances the main looper's clock by 5 s, so tasks posted with a delay in that window run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppRun.until(() -> StandInServer.requests().stream().filter(r -> r.equals("GET /apk")).count() == 2
                && find(activity, CancelableProgressDialog.class) == null, 10000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * With an empty androidUrl, yes runs another check that shows a new dialog. Yes on that dialog
     * tries the missing URL, and the failed download opens that URL in a browser.
     */
    @Test
    public void yesWithoutAnUpdateUrlChecksAgainAndAFailedDownloadOpensTheUrlInTheBrowser() throws Exception {
        UMainActivity activity = askForUpdate("");
        String missing = StandInServer.BASE + "apk/missing";
        StandInServer.setAppDef(nextMajor(missing));
        UpdateAppDialog first = find(activity, UpdateAppDialog.class);
        click(first, DialogInterface.BUTTON_POSITIVE);
        // Comparing with first makes the wait end only on a new dialog instance, not on the first
        // one still showing.
        AppRun.until(() -> find(activity, UpdateAppDialog.class) != null && find(activity, UpdateAppDialog.class) != first, 5000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(find(activity, UpdateAppDialog.class), DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(missing, browser.getDataString());
    }
}
