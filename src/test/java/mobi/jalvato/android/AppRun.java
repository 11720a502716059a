package mobi.jalvato.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;

import br.com.obnelia.ps.library.PagSeguro;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.UniversoManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starts the app as a user does, against the stand-in server, and lets its threads and clock run. */
public final class AppRun {
    private AppRun() {}

    /**
     * A new process: the stand-in server runs; the manager singleton (its worker and download stopped),
     * the memory cache, the payment form and FileProvider's paths are gone.
     */
    public static void newProcess() throws Exception {
        StandInServer.start();
        Field field = UniversoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        UniversoManager old = (UniversoManager) field.get(null);
        if (old != null) {
            Field worker = UniversoManager.class.getDeclaredField("worker");
            worker.setAccessible(true);
            ((Handler) worker.get(old)).getLooper().quitSafely();
            old.stopDownloadTask();
            field.set(null, null);
        }
        Field cache = ImageLoader.class.getDeclaredField("memoryCache");
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(null)).evictAll();
        Field form = PagSeguro.class.getDeclaredField("checkoutFragment");
        form.setAccessible(true);
        form.set(null, null);
        // FileProvider keeps the paths it resolved, which lie in each test's own directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** The bundled app definition, to be changed by a test and stored with {@link #storeDefinition}. */
    public static JSONObject definition() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/appDef.json.0")),
                StandardCharsets.UTF_8));
    }

    /** Stores a definition as a newer generation, as the update check would; the next start loads it. */
    public static void storeDefinition(JSONObject def) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "appDef.json.1"))) {
            out.write(def.toString().getBytes(StandardCharsets.UTF_8));
        }
        new FileOutputStream(new File(dir, "fileHash.1")).close();
    }

    /** Starts UMainActivity afresh (the stand-in server back to its first state) and runs it for the given time. */
    public static ActivityController<UMainActivity> start(long ms) throws Exception {
        StandInServer.start();
        StandInServer.reset();
        return restart(ms);
    }

    /** Starts UMainActivity again in a new process (the server keeps its state) and runs it for the given time. */
    public static ActivityController<UMainActivity> restart(long ms) throws Exception {
        newProcess();
        ActivityController<UMainActivity> controller = Robolectric.buildActivity(UMainActivity.class).setup();
        run(ms);
        return controller;
    }

    /** Starts UMainActivity again in a new process with the stand-in server stopped, and runs it for the given time. */
    public static ActivityController<UMainActivity> restartOffline(long ms) throws Exception {
        newProcess();
        StandInServer.stop();
        ActivityController<UMainActivity> controller = Robolectric.buildActivity(UMainActivity.class).setup();
        run(ms);
        return controller;
    }

    /** Runs the main looper's clock and real time together, so workers and the server answer. */
    public static void run(long ms) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        shadowOf(main).idle();
        for (long t = 0; t < ms; t += 50) {
            shadowOf(main).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(main).idle();
    }

    /** Runs the app as {@link #run} does until the condition holds; fails after the given time. */
    public static void until(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t >= ms) {
                throw new AssertionError("not reached in " + ms + " ms");
            }
            run(100);
        }
    }
}
