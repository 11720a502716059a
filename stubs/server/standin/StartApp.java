/*
 * Start command (not a test of the suite): starts the stand-in server and UMainActivity under
 * Robolectric, lets start-up and the update check five seconds later run, and prints what the
 * screen shows. Its name matches none of surefire's default patterns, so it runs only when named:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** How long start-up runs before the screen is read: the update check starts after 5 s. */
    private static final long RUN_MS = 7000;
    private static final long STEP_MS = 100;

    @Test
    public void start() throws Exception {
        final List<String> uncaught = Collections.synchronizedList(new ArrayList<String>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                uncaught.add(thread.getName() + ": " + Log.getStackTraceString(e));
            }
        });
        try {
            StandInServer.start();
            StandInServer.clearReceived();

            UMainActivity activity = Robolectric.buildActivity(UMainActivity.class).setup().get();
            Looper main = Looper.getMainLooper();
            shadowOf(main).idle();
            // Let real time (worker threads, the server) and the main looper's clock run together.
            long end = System.currentTimeMillis() + RUN_MS;
            while (System.currentTimeMillis() < end) {
                shadowOf(main).idleFor(Duration.ofMillis(STEP_MS));
                Thread.sleep(STEP_MS);
            }
            shadowOf(main).idle();

            print(activity);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        if (!uncaught.isEmpty()) {
            fail(uncaught.size() + " uncaught exception(s) during start-up:\n" + String.join("\n", uncaught));
        }
    }

    private static void print(UMainActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("\n=== UMainActivity under Robolectric, ").append(RUN_MS / 1000).append(" s after start ===\n");

        ActionBar bar = activity.getActionBar();
        CharSequence title = bar != null ? bar.getTitle() : activity.getTitle();
        out.append("Action bar title: \"").append(title == null ? "" : title).append("\"\n");

        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            out.append("Action items:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    out.append(' ').append('[').append(menu.getItem(i).getTitle()).append(']');
                }
            }
            out.append('\n');
        }

        View image = activity.findViewById(R.id.mm_img);
        View text = activity.findViewById(R.id.mm_txt);
        out.append("Main menu header: ");
        if (image instanceof ImageView && image.getVisibility() == View.VISIBLE) {
            out.append("image ").append(size(((ImageView) image).getDrawable()));
        } else if (text instanceof TextView && text.getVisibility() == View.VISIBLE) {
            out.append("text \"").append(((TextView) text).getText()).append('"');
        } else {
            out.append("(not shown)");
        }
        out.append('\n');

        list(out, "Main menu (R.id.mm_body)", activity.findViewById(R.id.mm_body));
        list(out, "Drawer (R.id.mm_left)", activity.findViewById(R.id.mm_left));

        View banner = activity.findViewById(R.id.main_banner);
        out.append("Banner (R.id.main_banner): ");
        if (banner instanceof ImageView && banner.getVisibility() == View.VISIBLE) {
            out.append("image ").append(size(((ImageView) banner).getDrawable()));
        } else {
            out.append(banner == null ? "(not found)" : "(not shown)");
        }
        out.append('\n');

        List<String> requests = StandInServer.requests();
        out.append("Stand-in server received ").append(requests.size()).append(" request(s):\n");
        for (String request : requests) {
            out.append("  ").append(request).append('\n');
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR || item.throwable != null) {
                out.append("Log ").append(item.tag).append(": ").append(item.msg).append('\n');
                if (item.throwable != null) {
                    out.append(Log.getStackTraceString(item.throwable));
                }
            }
        }
        System.out.println(out);
    }

    private static void list(StringBuilder out, String name, View view) {
        out.append(name).append(": ");
        if (!(view instanceof ListView)) {
            out.append(view == null ? "(not found)\n" : "(not a ListView)\n");
            return;
        }
        ListView list = (ListView) view;
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            out.append("(no adapter)\n");
            return;
        }
        out.append(adapter.getCount()).append(" row(s)\n");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<String>();
            List<String> icons = new ArrayList<String>();
            collect(row, texts, icons);
            out.append("  ").append(i + 1).append(". ").append(String.join(" | ", texts));
            if (!icons.isEmpty()) {
                out.append("  [icon ").append(String.join(", ", icons)).append(']');
            }
            out.append('\n');
        }
    }

    /** The texts of a row's TextViews and the sizes of its images (ImageViews, left compound drawables). */
    private static void collect(View view, List<String> texts, List<String> icons) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            texts.add(tv.getText().toString());
            Drawable left = tv.getCompoundDrawables()[0];
            if (left != null) {
                icons.add(size(left));
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            icons.add(size(((ImageView) view).getDrawable()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, icons);
            }
        }
    }

    private static String size(Drawable d) {
        if (d == null) {
            return "(none)";
        }
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight();
        }
        return d.getClass().getSimpleName();
    }
}
