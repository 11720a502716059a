/*
 * Tests the About dialog and the share action of UMainActivity under Robolectric. Each test starts
 * the app through AppRun and taps an action-bar item by its menu id. It then calls AppRun.run so
 * that posted work finishes, and inspects either the dialog found among the support fragments or
 * the next activity that was started. The helpers are static so other tests can reuse them: event
 * polls the events StandInServer has recorded, and about finds the open dialog.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.core.AboutDialog;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {

    /**
     * Scans every support fragment instead of looking one up by tag, so it finds the dialog
     * however it was added. It fails the test outright when no About dialog is showing.
     */
    static AlertDialog about(UMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutDialog) {
                return (AlertDialog) ((AboutDialog) f).getDialog();
            }
        }
        throw new AssertionError("no About dialog");
    }

    /** The last event of that name the stand-in received, waiting up to 5 s for it. */
    static Map<String, String> event(String name) throws Exception {
        // Tries up to 100 times with 50 ms of run time between tries, which gives the 5 s bound.
        // Each pass rereads the whole list, because events arrive only as the app's background
        // sends complete.
        for (int t = 0; t < 100; t++) {
            List<Map<String, String>> metrics = StandInServer.metrics();
            // Walks backwards so that the newest matching event wins when the same name was sent
            // more than once.
            for (int i = metrics.size() - 1; i >= 0; i--) {
                if (name.equals(metrics.get(i).get("event"))) {
                    return metrics.get(i);
                }
            }
            AppRun.run(50);
        }
        throw new AssertionError("no event " + name);
    }

    static void assertSharesTheApp(UMainActivity activity) {
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, so the send intent is
        // read from the chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try this app", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I use this app, get it too: http://127.0.0.1:47130/share", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheHtmlWithClickableLinksAndReportsIt() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        shadowOf(activity).clickMenuItem(R.id.ab_info);
        AppRun.run(300);

        TextView message = (TextView) about(activity).findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("A sample app with one page of each kind"));
        // The message must be a Spanned carrying a URLSpan for its link to exist. The
        // LinkMovementMethod check below confirms that taps on that span are acted on.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("http://127.0.0.1:47130/about", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("1096212", event("about_shown").get("app_id"));
    }

    @Test
    public void withoutHtmlAboutShowsThePlainTextAndOnlyOk() throws Exception {
        JSONObject about = AppRun.definition().getJSONObject("info").getJSONObject("about");
        // An empty textHtml and no share entry make the dialog fall back to the plain text field.
        // They also drop the share button, so the neutral OK is the button checked.
        about.put("textHtml", "");
        about.remove("share");
        UMainActivity activity = SignInTest.startWith("about", about);
        // With share removed from the definition, Info is the only action item left.
        assertEquals("Info;", NavigationTest.items(activity));

        shadowOf(activity).clickMenuItem(R.id.ab_info);
        AppRun.run(300);
        AlertDialog dialog = about(activity);
        assertEquals(about.getString("text"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.lbl_ok),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void theShareItemSharesTheApp() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        shadowOf(activity).clickMenuItem(R.id.ab_share);
        assertSharesTheApp(activity);
    }

    @Test
    public void theAboutDialogsShareButtonSharesTheApp() throws Exception {
        UMainActivity activity = AppRun.start(500).get();
        shadowOf(activity).clickMenuItem(R.id.ab_info);
        AppRun.run(300);
        // In the default definition the positive button is the dialog's share button, and it must
        // lead to the same chooser as the Share item.
        about(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertSharesTheApp(activity);
    }
}
