package mobi.jalvato.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.BitmapTask;
import mobi.jalvato.android.cache.DiskCache;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.cache.JsonTask;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Process-wide owner of the app definition and of what is built from it: the
 * pages, the style, the banner, the subscription state, the disk cache, the
 * worker thread that runs the {@link mobi.jalvato.android.cache.Task}s, the local
 * files of the definition generations, the update APK URL and the sign-in state.
 *
 * A definition generation n is stored as the private files {@code appDef.json.n},
 * {@code fileHash.n} (one image URL per line) and {@code i.n} (the bytes of the
 * i-th URL). Generation 0 is bundled in the assets with the same layout.
 */
public class UniversoManager {
    private static final String PREFS = "UniversoManager";
    private static final String KEY_CACHE_KEY = "cache_key";
    private static final String KEY_SUBSCR_STATE = "subscr_state";
    private static final String KEY_SUBSCR_PHONE = "subscr_phone";
    private static final String KEY_SUBSCR_MSISDN = "subscr_msisdn";
    private static final String KEY_SIGNED_IN = "signed_in";
    private static final String KEY_CODE_ACCEPTED = "code_accepted";
    private static final String KEY_NAME = "sign_in_name";
    private static final String KEY_EMAIL = "sign_in_email";
    private static final String KEY_PHONE = "sign_in_phone";

    private static final String APP_DEF = "appDef.json.";
    private static final String FILE_HASH = "fileHash.";

    private static volatile UniversoManager instance = null;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler;
    private final Handler worker;
    private final DiskCache diskCache;
    private final SubscriptionManager credentials;

    private volatile AppDef def;
    private volatile String apkUrl;

    /** Generation of the current definition; 0 is the bundled one */
    private int generation = 0;
    /** Generation last handed out by nextGeneration() */
    private int lastGeneration = 0;
    /** Image URLs listed in each generation's fileHash; null for a missing list */
    private final HashMap<Integer, String[]> fileHashes = new HashMap<Integer, String[]>();

    /** Offline session: its activity, its page position and the image URLs to prefetch */
    private WeakReference<UMainActivity> sessionActivity = null;
    private int sessionPage = -1;
    private HashSet<String> pendingSet = null;
    private volatile boolean sessionActive = false;

    private ApkDownload download = null;

    private UniversoManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("UniversoWorker", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        def = loadNewestDefinition();
        apkUrl = def.getAndroidUrl();
        credentials = new SubscriptionManager(prefs.getInt(KEY_SUBSCR_STATE, -1),
                prefs.getString(KEY_SUBSCR_PHONE, ""), prefs.getString(KEY_SUBSCR_MSISDN, ""));
        diskCache = new DiskCache(context, getCacheKey());
    }

    /** Creates the manager on first use; the definition is loaded before it returns */
    public static synchronized UniversoManager getInstance(Context context) {
        if (instance == null) {
            instance = new UniversoManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Returns the manager created by getInstance */
    public static UniversoManager peekInstance() {
        return instance;
    }

    public static String toHex(byte[] data, boolean upper) {
        String digits = upper ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(digits.charAt((b >> 4) & 0xf)).append(digits.charAt(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * Parses a decimal int
     * @param flag unused
     * @return the value, or dflt if s is not a number
     */
    public static int parseIntOr(String s, boolean flag, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---- Definition accessors

    /** Number of menu entries: the top-level pages plus the subscription page */
    public int getSlot() {
        return def.getSlotCount();
    }

    public AppPage getPage(int index) {
        return def.getPage(index);
    }

    /** The about text and share data, or null */
    public AboutInfo getAbout() {
        return def.getAbout();
    }

    /** The app style */
    public AdUnit getAdUnit() {
        return def.getStyle();
    }

    /** The banner, or null when the definition has no banner moblet */
    public SimpleAd getBannerAd() {
        return def.getAds();
    }

    /** Splash image URL, "" for none */
    public String getSplashUrl() {
        return def.getSplash();
    }

    /** Background image URL, "" for none */
    public String getBackgroundUrl() {
        return def.getBackground();
    }

    /** Header image URL of the main menu, "" for none */
    public String getHeaderImageUrl() {
        return def.getHeaderImage();
    }

    public Integer getAppId() {
        return def.getId();
    }

    /** Push sender id */
    public String getPushSenderId() {
        return def.getPushSenderId();
    }

    /** URL that receives the push registration */
    public String getPushUrl() {
        return def.getPushUrl();
    }

    /** Base URL of the subscription requests */
    public String getTermsUrl() {
        return def.getSdpUrl();
    }

    /** Product id of the subscription */
    public String getPrivacyUrl() {
        return def.getSdpProdId();
    }

    /** Base URL of the media API, ending in '/' */
    public String getMediaApiUrl() {
        return def.getMediaApi();
    }

    /** URL of the app update (APK) */
    public String getApkUrl() {
        return apkUrl;
    }

    /** True if the app has a paid subscription */
    public boolean isPremium() {
        return def.hasSdpProdId();
    }

    /** True if content may be shared */
    public boolean isContentShareEnabled() {
        return def.isContentShareEnabled();
    }

    public boolean isSharingEnabled() {
        return isContentShareEnabled();
    }

    /** True in offline-cache mode */
    public boolean isCacheEnabled() {
        return def.isCacheEnabled();
    }

    /** True if the access code must be asked for */
    public boolean needsRefresh() {
        return def.getAccessCode().length() > 0 && !prefs.getBoolean(KEY_CODE_ACCEPTED, false);
    }

    /** True if the sign-in form must be shown */
    public boolean shouldShowPrompt() {
        return def.isSignInEnabled() && !prefs.getBoolean(KEY_SIGNED_IN, false);
    }

    public boolean checkAppId(String code) {
        return def.checkAccessCode(code);
    }

    public Resources getResources() {
        return context.getResources();
    }

    public String getInstallerPackage() {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- URLs and requests

    /**
     * Starts a request URL: base, suffix, then the query with app_id, moblet_code
     * (left out for -1), language, platform and the definition's major version.
     * Callers append "&name=value".
     */
    public StringBuilder buildUrl(String base, int mobletCode, String suffix) {
        AppDef d = def;
        StringBuilder url = new StringBuilder(256).append(base);
        if (suffix != null) {
            url.append(suffix);
        }
        url.append("?app_id=").append(d.getId());
        if (mobletCode != -1) {
            url.append("&moblet_code=").append(mobletCode);
        }
        url.append("&language=").append(Uri.encode(d.getLanguage())).append("&platform=android");
        url.append("&version=").append(d.getMajorVersion());
        return url;
    }

    /** URL of the app definition, with its query open */
    public String buildAppDefUrl() {
        String url = def.getAppDefUrl();
        return url.indexOf('?') >= 0 ? url : buildUrl(url, -1, null).toString();
    }

    /** Blocking GET; the body, or null on failure */
    public byte[] download(String url) {
        return ImageLoader.download(url);
    }

    /** Returns the frame URL with its placeholders filled; the definition uses none */
    public String fillTemplate(String url) {
        return url;
    }

    /** False if the server answers that this app version is outdated */
    public boolean isValidResponse(JSONObject json) {
        return json == null || !json.optBoolean("outdated");
    }

    /**
     * Requests JSON on the worker
     * @param flags 1 network first, 2 direct request without the cache
     */
    public void postRequest(int requestId, String url, String cacheKey, int flags, JsonCallback cb) {
        worker.post(new JsonTask(requestId, url, cacheKey, flags, cb, handler, null));
    }

    /** POSTs a request without the cache after delayMs */
    public void postRequest(int requestType, String url, JsonCallback cb, int delayMs) {
        worker.postDelayed(new JsonTask(requestType, url, null, 2, cb, handler, new ArrayList<NameValuePair>()), delayMs);
    }

    /** Requests JSON on the worker; with flags 2 the form is POSTed, or a GET is sent if it is null */
    public void requestJson(int requestId, String url, String cacheKey, int flags, JsonCallback cb, List<NameValuePair> form) {
        worker.post(new JsonTask(requestId, url, cacheKey, flags, cb, handler, form));
    }

    /** Same as requestImage */
    public void postRequest(int taskId, int index, String url, int w, int h, int cmdMask, BitmapCallback cb) {
        requestImage(taskId, index, url, w, h, cmdMask, cb);
    }

    /** Loads a scaled image on the worker */
    public void requestImage(int taskId, int index, String url, int w, int h, int cmdMask, BitmapCallback cb) {
        worker.post(new BitmapTask(taskId, index, url, w, h, cmdMask, cb, handler));
    }

    /**
     * Gets data through the disk cache, or straight from the network when the cache cannot be used
     * @param mode 0 JSON, 1 image
     */
    public byte[] fetchBytes(String url, String cacheKey, int mode, boolean networkFirst) {
        return diskCache.isEnabled() ? diskCache.fetch(url, cacheKey, mode, networkFirst) : ImageLoader.download(url);
    }

    // ---- Local files

    public boolean writeFile(String name, byte[] data) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        if (name.startsWith(FILE_HASH)) {
            synchronized (fileHashes) {
                fileHashes.clear();
            }
        }
        return true;
    }

    public byte[] readFileBytes(String name) {
        try {
            return ImageLoader.readAll(context.openFileInput(name));
        } catch (IOException e) {
            return null;
        }
    }

    public void deleteFileQuietly(String name) {
        context.deleteFile(name);
    }

    private byte[] readBundledFile(String name) {
        try {
            return ImageLoader.readAll(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] readGenerationFile(String name, int gen) {
        return gen == 0 ? readBundledFile(name + '.' + gen) : readFileBytes(name + '.' + gen);
    }

    private boolean hasGenerationFile(String name, int gen) {
        if (gen > 0) {
            return new File(context.getFilesDir(), name + '.' + gen).isFile();
        }
        try {
            context.getAssets().open(name + '.' + gen).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The URLs of a generation's fileHash, or null if it has none */
    private String[] getFileHash(int gen) {
        synchronized (fileHashes) {
            if (fileHashes.containsKey(gen)) {
                return fileHashes.get(gen);
            }
        }
        String[] urls = null;
        byte[] data = readGenerationFile("fileHash", gen);
        if (data != null) {
            ArrayList<String> lines = new ArrayList<String>();
            for (String line : new String(data).split("\n")) {
                line = line.trim();
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
            urls = lines.toArray(new String[lines.size()]);
        }
        synchronized (fileHashes) {
            fileHashes.put(gen, urls);
        }
        return urls;
    }

    /**
     * Reads a stored image of the definition: from the given generation (null for
     * the current one) down to the bundled generation 0
     */
    public byte[] readFile(String generation, String url) {
        return findFile(generation, url, true);
    }

    /** True if the image is stored with the current definition or an older one */
    public boolean hasStoredFile(String url) {
        return findFile(null, url, false) != null;
    }

    /** The stored image, or (read false) an empty array if it is stored, or null */
    private byte[] findFile(String generation, String url, boolean read) {
        int gen;
        synchronized (this) {
            gen = generation == null ? this.generation : parseIntOr(generation, false, this.generation);
        }
        for (; gen >= 0; gen--) {
            String[] urls = getFileHash(gen);
            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i].equals(url)) {
                        String name = Integer.toString(i);
                        if (read) {
                            byte[] data = readGenerationFile(name, gen);
                            if (data != null) {
                                return data;
                            }
                        } else if (hasGenerationFile(name, gen)) {
                            return new byte[0];
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Number of the next definition generation to write */
    public synchronized int nextGeneration() {
        int max = Math.max(generation, lastGeneration);
        for (String name : context.fileList()) {
            int dot = name.lastIndexOf('.');
            if (dot > 0 && (name.startsWith(APP_DEF) || name.startsWith(FILE_HASH))) {
                max = Math.max(max, parseIntOr(name.substring(dot + 1), false, 0));
            }
        }
        lastGeneration = max + 1;
        return lastGeneration;
    }

    private boolean isComplete(int gen) {
        String[] urls = getFileHash(gen);
        if (urls == null) {
            return false;
        }
        for (int i = 0; i < urls.length; i++) {
            if (!hasGenerationFile(Integer.toString(i), gen)) {
                return false;
            }
        }
        return true;
    }

    /** Parses the newest complete stored generation, else the bundled generation 0 */
    private AppDef loadNewestDefinition() {
        ArrayList<Integer> gens = new ArrayList<Integer>();
        for (String name : context.fileList()) {
            if (name.startsWith(APP_DEF)) {
                int gen = parseIntOr(name.substring(APP_DEF.length()), false, 0);
                if (gen > 0) {
                    gens.add(gen);
                }
            }
        }
        Integer[] sorted = gens.toArray(new Integer[gens.size()]);
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int gen = sorted[i];
            byte[] data = readFileBytes(APP_DEF + gen);
            if (data != null && isComplete(gen)) {
                try {
                    AppDef d = new AppDefParser(data).parse();
                    generation = gen;
                    return d;
                } catch (RuntimeException e) {
                    // Try an older generation.
                }
            }
        }
        generation = 0;
        return new AppDefParser(readBundledFile(APP_DEF + 0)).parse();
    }

    // ---- Tasks, update check, offline session, APK download

    /** Sweeps the disk cache on the worker after delayMs */
    public void scheduleAfter(int delayMs) {
        worker.postDelayed(diskCache, delayMs);
    }

    /**
     * Checks for a new app definition on the worker after delayMs
     * @param flag unused
     */
    public void scheduleCheck(UMainActivity activity, int delayMs, boolean flag) {
        worker.postDelayed(new UpdateChecker(activity, handler), delayMs);
    }

    /**
     * Called when a queued task is done. In an offline session this loads the next
     * page, and after the last page the images they collected; otherwise it does nothing.
     */
    public void releaseTask() {
        if (!sessionActive) {
            return;
        }
        AppDef d = def;
        int count = d.getPageCount();
        if (sessionPage >= count) {
            return;
        }
        while (++sessionPage < count) {
            AppPage page = d.getPage(sessionPage);
            notifySession(sessionPage, count);
            // Blocked, menu, frame and subscription pages send no request, so nothing would release them.
            if (page.sendsRequest()) {
                page.load();
                return;
            }
        }
        final String[] urls = pendingSet.toArray(new String[pendingSet.size()]);
        worker.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < urls.length && sessionActive; i++) {
                    fetchBytes(urls[i], urls[i], 1, false);
                    postSessionProgress(i + 1, urls.length);
                }
                if (sessionActive) {
                    diskCache.evictUnused(true);
                    diskCache.saveIndex();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sessionActive) {
                                sessionActive = false;
                                pendingSet = null;
                                notifySession(-1, -1);
                            }
                        }
                    });
                }
            }
        });
    }

    private void notifySession(int done, int total) {
        UMainActivity activity = sessionActivity == null ? null : sessionActivity.get();
        if (activity != null) {
            activity.notifyProgress(done, total);
        }
    }

    private void postSessionProgress(final int done, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionActive) {
                    notifySession(done, total);
                }
            }
        });
    }

    /** A new definition needs a new APK when its major version differs; its APK URL becomes the current one */
    public boolean needsNewApk(AppDef newDef) {
        boolean required = def.isUpdateRequired(newDef);
        if (required) {
            apkUrl = newDef.getAndroidUrl();
        }
        return required;
    }

    /** Takes the APK URL from a downloaded definition; keeps the current one if there is none */
    public void setApkUrlFrom(byte[] appDefJson) {
        if (appDefJson != null) {
            String url = AppDefParser.extractAndroidUrl(appDefJson);
            if (url.length() > 0) {
                apkUrl = url;
            }
        }
    }

    /**
     * Makes a new definition, stored as the last generation from nextGeneration(), current;
     * with null, asks the activity to update the app
     */
    public void applyConfig(UMainActivity activity, AppDef newDef) {
        if (newDef == null) {
            activity.checkUpdate(false);
            return;
        }
        synchronized (this) {
            generation = lastGeneration;
        }
        def = newDef;
        apkUrl = newDef.getAndroidUrl();
        activity.refreshFragments();
    }

    /**
     * Stops the APK download and the offline session
     * @param activity if not null, its session progress dialog is closed
     * @param flag unused
     */
    public void cancelDownload(UMainActivity activity, boolean flag) {
        stopDownloadTask();
        if (sessionActive) {
            endSession();
            if (activity != null) {
                activity.hideProgress();
            }
        }
    }

    /** Ends the offline session without evicting the cache entries it did not use */
    private void endSession() {
        sessionActive = false;
        pendingSet = null;
        worker.post(new Runnable() {
            @Override
            public void run() {
                diskCache.evictUnused(false);
                diskCache.saveIndex();
            }
        });
    }

    /**
     * Starts the offline session: an update check, then each page's first request, then
     * the images the pages collected. Progress goes to activity.notifyProgress.
     */
    public boolean startSession(UMainActivity activity) {
        if (sessionActive) {
            endSession();
        }
        sessionActivity = new WeakReference<UMainActivity>(activity);
        sessionPage = -1;
        pendingSet = new HashSet<String>();
        sessionActive = true;
        worker.post(new Runnable() {
            @Override
            public void run() {
                diskCache.beginSession();
            }
        });
        // Its releaseTask() loads the first page.
        worker.post(new UpdateChecker(activity, handler));
        return true;
    }

    /** Image URLs to prefetch in the offline session, or null outside one */
    public HashSet<String> getPendingSet() {
        return pendingSet;
    }

    /** Downloads the APK from the APK URL, then hands it to activity.installApk */
    public void startDownload(UMainActivity activity) {
        stopDownloadTask();
        download = new ApkDownload(activity, apkUrl);
        download.start();
    }

    public void stopDownloadTask() {
        if (download != null) {
            download.stopped = true;
            download = null;
        }
    }

    /** Saves the disk-cache index on the worker */
    public void saveCacheIndex() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                diskCache.saveIndex();
            }
        });
    }

    private class ApkDownload extends Thread {
        private final WeakReference<UMainActivity> activityRef;
        private final String url;
        volatile boolean stopped = false;

        ApkDownload(UMainActivity activity, String url) {
            super("ApkDownload");
            activityRef = new WeakReference<UMainActivity>(activity);
            this.url = url;
        }

        private void report(final int done, final int total, final File file, final boolean finished) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UMainActivity activity = activityRef.get();
                    if (stopped || activity == null) {
                        return;
                    }
                    if (finished) {
                        if (download == ApkDownload.this) {
                            download = null;
                        }
                        activity.installApk(file, true);
                    } else {
                        activity.notifyStatus(done, total);
                    }
                }
            });
        }

        @Override
        public void run() {
            // Not in the cache directory, which the disk cache sweeps.
            File dir = context.getExternalFilesDir(null);
            File file = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
            boolean ok = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        int total = conn.getContentLength();
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[16384];
                            int done = 0;
                            int read;
                            while (!stopped && (read = in.read(buf)) != -1) {
                                out.write(buf, 0, read);
                                done += read;
                                report(done, Math.max(total, done), null, false);
                            }
                            ok = !stopped;
                        } finally {
                            out.close();
                            in.close();
                        }
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                file.delete();
            }
            report(0, 0, ok ? file : null, true);
        }
    }

    // ---- Credentials, sign-in, metrics

    public SubscriptionManager getCredentials() {
        return credentials;
    }

    public void persistCredentials() {
        prefs.edit()
                .putInt(KEY_SUBSCR_STATE, credentials.encodeState())
                .putString(KEY_SUBSCR_PHONE, credentials.getPhone())
                .putString(KEY_SUBSCR_MSISDN, credentials.getUserMsisdn())
                .apply();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True if the disk cache works (encrypted) */
    public boolean isCacheReady() {
        return diskCache.isEnabled();
    }

    /** True if a new definition can be asked for */
    public boolean canCheckForUpdate() {
        return def.getAppDefUrl().length() > 0 && isOnline();
    }

    /**
     * Keeps the sign-in values {name, email, phone} and reports them
     * @param codeSignIn true if the access code was accepted as well
     */
    public void signIn(boolean codeSignIn, String[] values) {
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_SIGNED_IN, true)
                .putString(KEY_NAME, values[0])
                .putString(KEY_EMAIL, values[1])
                .putString(KEY_PHONE, values[2]);
        if (codeSignIn) {
            editor.putBoolean(KEY_CODE_ACCEPTED, true);
        }
        editor.apply();
        sendEvent("signin", null, null, values[0] + '|' + values[1] + '|' + values[2]);
    }

    /**
     * Reports an event with a GET to the metrics URL on the worker, without waiting
     * for the answer: the common query, then event, the page's params, url and extra.
     */
    public void sendEvent(String event, AppPage page, String url, String extra) {
        String metricsUrl = def.getMetricsUrl();
        if (metricsUrl.length() < 1) {
            return;
        }
        StringBuilder sb = buildUrl(metricsUrl, -1, null);
        sb.append("&event=").append(Uri.encode(event));
        if (page != null) {
            page.appendParams(sb, true);
        }
        if (url != null) {
            sb.append("&url=").append(Uri.encode(url));
        }
        if (extra != null) {
            sb.append("&extra=").append(Uri.encode(extra));
        }
        worker.post(new JsonTask(0, sb.toString(), null, 2, null, handler, null));
    }

    /** A key for the disk cache that stays the same across runs */
    private byte[] getCacheKey() {
        String stored = prefs.getString(KEY_CACHE_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = Arrays.copyOf(ImageLoader.randomSeed(), 16);
        prefs.edit().putString(KEY_CACHE_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}
