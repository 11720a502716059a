/*
 * Stand-in for the android-query library embedded in the payment library
 * (br.com.obnelia.ps.library.androidquery), which is not part of the source tree. Written from
 * the payment library's calls; it covers only the members the library uses.
 */
package br.com.obnelia.ps.library.androidquery.util;

import android.util.Log;

/**
 * Debug switch of the HTTP helper.
 */
public final class AQUtility {

    private static volatile boolean debug;

    private AQUtility() {}

    /**
     * When on, every request and its outcome is written to the log (tag "AQuery").
     */
    public static void setDebug(boolean debug) {
        AQUtility.debug = debug;
    }

    /**
     * Logs the message when debugging is on.
     */
    public static void debug(String message) {
        if (debug) {
            Log.d("AQuery", message);
        }
    }
}
