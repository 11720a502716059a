/*
 * Tests push messaging: registration reported to StandInServer, and notifications built from
 * incoming messages by GcmIntentService. pushes polls the server's recorded registrations until at
 * least the wanted number arrive. The registration test restarts the app to check that the token
 * is resent unchanged, then raises the installed version code to force a new one. The message
 * tests start the service themselves through Robolectric and read posted notifications from the
 * shadow NotificationManager.
 */
package mobi.jalvato.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.Map;

import mobi.jalvato.android.AppRun;
import mobi.jalvato.android.service.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static List<Map<String, String>> pushes(int count) throws Exception {
        List<Map<String, String>> pushes = StandInServer.pushes();
        // Returns whatever has arrived after at most 100 waits of 100 ms each. Callers then index
        // into the list and fail if too few came.
        for (int t = 0; pushes.size() < count && t < 100; t++) {
            AppRun.run(100);
            pushes = StandInServer.pushes();
        }
        return pushes;
    }

    @Test
    public void theRegistrationIdReachesPushUrlOnceAndIsSentAgainWithoutRegistering() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.start(0);
        List<Map<String, String>> pushes = pushes(1);
        // Extra run time after the first registration, so that a duplicate send would show up and
        // break the count of 1.
        AppRun.run(500);
        assertEquals(1, StandInServer.pushes().size());
        Map<String, String> first = pushes.get(0);
        assertEquals("gcm", first.get("platform"));
        assertEquals("1096212", first.get("app_id"));

        AppRun.restart(0);
        // A restart sends the registration again, and its token must equal the first one, showing
        // the id was kept and not fetched anew.
        assertEquals(first.get("token"), pushes(2).get(1).get("token"));

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode++; // a new app version registers again
        // Installing the changed PackageInfo makes the package manager report the higher version
        // code on the next start.
        shadowOf(app.getPackageManager()).installPackage(info);
        AppRun.restart(0);
        assertNotEquals(first.get("token"), pushes(3).get(2).get("token"));
    }

    @Test
    public void aPushBroadcastPostsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.start(0);
        // The payload is a JSON string in the message extra with title and body fields, which end
        // up as the notification's title and text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "{\"title\":\"Sale\",\"body\":\"Half price today\"}"));
        AppRun.run(0);
        // The broadcast only leads to GcmIntentService being started, and the service is not run
        // by itself here. The test therefore builds it and runs it with that same intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int t = 0; shadowOf(manager).size() == 0 && t < 50; t++) {
            AppRun.run(100);
        }
        // The service posts under notification id 1. Its content intent must target UMainActivity,
        // so tapping it opens the app.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutTextPostsNothingAndTheServiceHandlesTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.start(0);
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class,
                new Intent(app, GcmIntentService.class).putExtra("from", "1096212")).create().startCommand(0, 1);
        service.withIntent(new Intent(app, GcmIntentService.class)
                .putExtra("message", "{\"title\":\"Sale\",\"body\":\"Half price today\"}")).startCommand(0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int t = 0; shadowOf(manager).size() == 0 && t < 50; t++) {
            AppRun.run(100);
        }
        // Exactly one notification shows that the first intent added none.
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Sale", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }
}
