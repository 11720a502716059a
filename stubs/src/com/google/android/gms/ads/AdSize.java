/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (Google Play services),
 * which is not served or rebuilt here. Only the constant the app uses.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
