/*
 * Loads and shows the app's banner ad for the current activity. attachActivity keeps a weak
 * reference to the activity and requests the ad JSON. If external ads are on, an ad unit id is
 * given and Google Play services are available, the answer sets up an AdMob banner. Otherwise it
 * requests the ad image, keeps the bitmap weakly and saves its scaled bytes to file d0. When no
 * new image arrives, the bitmap still in memory or read back from d0 is shown instead.
 */
package mobi.jalvato.android.core;

import android.graphics.Bitmap;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.cache.JsonCallback;

import org.json.JSONObject;

public class SimpleAd implements BitmapCallback, JsonCallback {
    private final int zoneId;
    private final String path;
    /**
     * Weak, so the bitmap can be reclaimed; getCachedBitmap then reloads it from d0.
     */
    private WeakReference<Bitmap> cachedBitmap = null;
    private WeakReference<UMainActivity> activityRef = null;
    private String imageUrl = "";
    private String clickUrl = "";

    SimpleAd(int zoneId, String path) {
        this.zoneId = zoneId;
        this.path = path;
    }

    /**
     * A null bitmap falls back to the cached or stored one; nothing happens when no activity is
     * attached or it has been collected.
     */
    private void deliverBitmap(Bitmap b) {
        if (activityRef != null) {
            UMainActivity activity = activityRef.get();
            if (activity != null) {
                if (b == null) {
                    b = getCachedBitmap();
                }
                if (b != null) {
                    activity.showBanner(b);
                }
            }
        }
    }

    /**
     * Posts the request for the ad zone; the answer arrives in onJsonLoaded.
     */
    void load() {
        UniversoManager manager = UniversoManager.peekInstance();
        manager.postRequest(0,
                manager.buildUrl(path, zoneId, null).toString(),
                AppPage.makeKey(zoneId, 0), 0, this);
    }

    @Override
    public void onBitmapLoaded(int taskId, int objectId, Bitmap bitmap) {
        if (bitmap != null) {
            cachedBitmap = new WeakReference<>(bitmap);
            // Scaled bytes for the same URL are written to d0 so that getCachedBitmap can read
            // them later.
            byte[] data = ImageLoader.loadScaledBytes(imageUrl, UCell.getImageSize(), 0, 0);
            if (data != null) {
                UniversoManager.peekInstance().writeFile("d0", data);
            }
        }
        // Delivered even when null, in which case the stored banner is shown.
        deliverBitmap(bitmap);
    }

    @Override
    public void onJsonLoaded(int taskId, JSONObject response) {
        UniversoManager manager = UniversoManager.peekInstance();
        if (response != null) {
            JSONObject simple = response.optJSONObject("simple");
            if (simple != null) {
                UMainActivity activity = activityRef.get();
                if (activity == null) {
                    return; // gone before the answer; a new activity loads the ad again
                }
                // Without Play services or an ad unit id, the code falls through to the simple
                // image ad.
                boolean servicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
                if (simple.optBoolean("external_ads")) {
                    String adUnitId = simple.optString("admob_id");
                    if (adUnitId.length() > 0 && servicesAvailable) {
                        AdView adView = new AdView(activity);
                        adView.setAdUnitId(adUnitId);
                        adView.setAdSize(AdSize.BANNER);
                        activity.setAdView(adView);
                        // The emulator is the only test device registered.
                        adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
                        return;
                    }
                }
                imageUrl = simple.optString("image");
                if (imageUrl.length() > 0) {
                    clickUrl = simple.optString("url");
                    // The old stored image is deleted first, so until the new one is saved, only
                    // an in-memory bitmap can be shown.
                    manager.deleteFileQuietly("d0");
                    manager.requestImage(0, 0, imageUrl, UCell.getImageSize(), 0, 0, this);
                    return;
                }
                // No image URL: show whatever banner is cached.
                deliverBitmap(null);
                return;
            }
        }
        deliverBitmap(null);
    }

    /**
     * Each call replaces the reference and requests the ad again.
     */
    public void attachActivity(UMainActivity activity) {
        activityRef = new WeakReference<>(activity);
        load();
    }

    /**
     * Tries memory first, then file d0, and returns null when neither yields a bitmap; a bitmap
     * decoded from the file is held weakly again.
     */
    public Bitmap getCachedBitmap() {
        Bitmap bitmap = null;
        if (this.cachedBitmap != null) {
            bitmap = this.cachedBitmap.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        byte[] imageBytes = UniversoManager.peekInstance().readFileBytes("d0");
        if (imageBytes != null) {
            bitmap = ImageLoader.decodeBitmap(imageBytes);
            if (bitmap != null) {
                this.cachedBitmap = new WeakReference<>(bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Empty until an answer with an image arrives; after that it holds the URL from the latest
     * such answer.
     */
    public String getClickUrl() {
        return clickUrl;
    }
}
