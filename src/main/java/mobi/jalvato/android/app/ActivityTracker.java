package mobi.jalvato.android.app;

import android.app.Activity;

/**
 * Hooks for an analytics session that follows the visible activity. No analytics
 * service is bound, so both hooks do nothing; the app reports its events through
 * {@link mobi.jalvato.android.core.UniversoManager#sendEvent}.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static void activityStart(Activity activity) {
    }

    public static void activityStop(Activity activity) {
    }
}
