/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services
 * (play-services-base), which is not served or rebuilt here. Only the member the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** Google Play services is available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
