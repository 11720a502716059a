/*
 * Immutable app configuration built from the info object of the app definition, plus the pages and
 * style that AppDefParser has already parsed. Most fields are read with opt getters, so missing
 * keys fall back to empty strings, false, zero or the stated defaults instead of failing. Besides
 * its getters, it checks an access code against a stored hashed value. It also decides whether a
 * newer definition forces an update by comparing major versions.
 */
package mobi.jalvato.android.core;

import java.security.MessageDigest;

import org.json.JSONObject;

public class AppDef {
    private final int appId;
    private final AppPage[] pages;
    private final int slotCount;
    private final String splash;
    private final String background;
    private final String headerImage;
    private final AdUnit style;
    private final String mediaApi;
    private final int majorVersion;
    private final boolean updatable;
    private final String appDefUrl;
    private final String androidUrl;
    private final AboutInfo about;
    private final boolean enableContentShare;
    private final String appShareUrl;
    private final String language;
    private final String metricsUrl;
    private final SimpleAd ads;
    private final boolean enableSignIn;
    private final String accessCode;
    private final boolean enableCache;
    private final String sdpProdId;
    private final String sdpUrl;
    private final String pushUrl;
    private final String pushSenderId;

    /**
     * root is the parser's info object; the parser passes slotCount as the number of JSON pages
     * plus the optional slot page.
     */
    AppDef(AppPage[] pages, int slotCount, AdUnit style, JSONObject root, String adProxy, int adAppId, String sdpProdId) {
        // -1 marks a definition without an id.
        appId = root.optInt("id", -1);
        this.pages = pages;
        this.slotCount = slotCount;
        splash = root.optString("splash");
        background = root.optString("background");
        headerImage = root.optString("headerImage");
        this.style = style;
        mediaApi = root.optString("mediaApi");
        majorVersion = root.optInt("majorVersion");
        // updatable and enable_content_share default to true when absent; the other flags default
        // to false.
        updatable = root.optBoolean("updatable", true);
        appDefUrl = root.optString("appDefUrl");
        androidUrl = root.optString("androidUrl");
        about = AboutInfo.fromJson(root);
        enableContentShare = root.optBoolean("enable_content_share", true);
        appShareUrl = root.optString("app_share_url");
        language = root.optString("language", "en_us");
        metricsUrl = root.optString("metrics_url");
        // Ads exist only when the parser found an ad proxy; otherwise getAds returns null.
        ads = adProxy == null ? null : new SimpleAd(adAppId, adProxy);
        enableSignIn = root.optBoolean("enable_sign_in");
        accessCode = root.optString("access_code");
        enableCache = root.optBoolean("enable_cache");
        this.sdpProdId = sdpProdId;
        // sdp_url is kept only when a product id was given; with an empty id it stays empty even
        // if the JSON has one.
        sdpUrl = sdpProdId.length() > 0 ? root.optString("sdp_url") : "";
        pushUrl = root.optString("push_url");
        pushSenderId = root.optString("push_sender_id");
    }

    int getId() {
        return appId;
    }

    /**
     * No bounds check: an index outside pages throws ArrayIndexOutOfBoundsException.
     */
    AppPage getPage(int i) {
        return pages[i];
    }

    /**
     * With no access code configured, any input is accepted. A configured code must be exactly 80
     * characters. Its first 40 characters are fed to SHA-1 first, then the candidate's bytes in
     * the platform charset, and the hex of the 20-byte digest must match the end of the stored
     * code. Any other length, any mismatch or any exception rejects the input.
     */
    boolean checkAccessCode(String s) {
        boolean valid = true;
        int accessCodeLength = accessCode.length();
        if (accessCodeLength >= 1) {
            if (accessCodeLength != 80) {
                valid = false;
            } else {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    digest.update(accessCode.getBytes(), 0, 40);
                    byte[] codeHash = digest.digest(s.getBytes());
                    if (codeHash.length != 20 || !accessCode.endsWith(UniversoManager.toHex(codeHash, false))) {
                        valid = false;
                    }
                } catch (Exception ignored) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Only an updatable definition asks for an update, and any difference in major version counts,
     * whether higher or lower.
     */
    boolean isUpdateRequired(AppDef other) {
        return updatable && majorVersion != other.majorVersion;
    }

    String getAppDefUrl() {
        return appDefUrl;
    }

    String getAndroidUrl() {
        return androidUrl;
    }

    AppPage[] getPages() {
        return pages;
    }

    String getSplash() {
        return splash;
    }

    String getBackground() {
        return background;
    }

    String getHeaderImage() {
        return headerImage;
    }

    AdUnit getStyle() {
        return style;
    }

    String getMediaApi() {
        return mediaApi;
    }

    int getMajorVersion() {
        return majorVersion;
    }

    AboutInfo getAbout() {
        return about;
    }

    SimpleAd getAds() {
        return ads;
    }

    boolean isContentShareEnabled() {
        return enableContentShare;
    }

    boolean isSignInEnabled() {
        return enableSignIn;
    }

    String getAccessCode() {
        return accessCode;
    }

    boolean isCacheEnabled() {
        return enableCache;
    }

    String getLanguage() {
        return language;
    }

    String getMetricsUrl() {
        return metricsUrl;
    }

    int getSlotCount() {
        return slotCount;
    }

    int getPageCount() {
        return pages.length;
    }

    boolean isUpdatable() {
        return updatable;
    }

    boolean hasSdpProdId() {
        return sdpProdId.length() > 0;
    }

    String getSdpProdId() {
        return sdpProdId;
    }

    String getSdpUrl() {
        return sdpUrl;
    }

    String getPushSenderId() {
        return pushSenderId;
    }

    String getPushUrl() {
        return pushUrl;
    }
}
