package mobi.jalvato.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;

public class SimpleAd implements BitmapCallback, JsonCallback {
    private final int zoneId;
    private final String path;
    private WeakReference<Bitmap> cachedBitmap = null;
    private WeakReference<UMainActivity> activityRef = null;
    private String imageUrl = "";
    private String clickUrl = "";

    SimpleAd(int zoneId, String path) {
        this.zoneId = zoneId;
        this.path = path;
    }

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
            byte[] data = ImageLoader.loadScaledBytes(imageUrl, UCell.getImageSize(), 0, 0);
            if (data != null) {
                UniversoManager.peekInstance().writeFile("d0", data);
            }
        }
        deliverBitmap(bitmap);
    }

    @Override
    public void onJsonLoaded(int taskId, JSONObject response) {
        UniversoManager manager = UniversoManager.peekInstance();
        if (response != null) {
            JSONObject simple = response.optJSONObject("simple");
            if (simple != null) {
                Activity activity = activityRef.get();
                boolean servicesAvailable = com.google.android.gms.common.g.a(activity.getApplicationContext()) == 0;
                if (simple.optBoolean("external_ads")) {
                    String adUnitId = simple.optString("admob_id");
                    if (adUnitId.length() > 0 && servicesAvailable) {
                        com.google.android.gms.ads.f adView = new com.google.android.gms.ads.f(activity);
                        adView.setAdUnitId(adUnitId);
                        adView.setAdSize(e_2.a);
                        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.main_linear_layout);
                        layout.addView(adView);
                        adView.a(new d_2().b(b_2.a).a());
                        return;
                    }
                }
                imageUrl = simple.optString("image");
                if (imageUrl.length() > 0) {
                    clickUrl = simple.optString("url");
                    manager.deleteFileQuietly("d0");
                    manager.requestImage(0, 0, imageUrl, UCell.getImageSize(), 0, 0, this);
                    return;
                }
                deliverBitmap(null);
                return;
            }
        }
        deliverBitmap(null);
    }

    public void attachActivity(UMainActivity activity) {
        activityRef = new WeakReference<>(activity);
        load();
    }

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

    public String getClickUrl() {
        return clickUrl;
    }
}
