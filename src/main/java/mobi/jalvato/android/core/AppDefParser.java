/*
 * Parses the app definition's JSON bytes into an AppDef: the style, one AppPage per JSON page with
 * nested child pages for sub-moblets, an optional extra slot page, and the ad settings. Call parse
 * once per instance, because parseAppDef drops the byte array after decoding it. readMetadata and
 * readMoblet pass the current class, proxy and instance id through shared fields, so the order of
 * their calls decides which values each AppPage receives. Names and icons are interned, so equal
 * strings share one instance.
 */
package mobi.jalvato.android.core;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppDefParser {
    private byte[] data = null;
    /**
     * Interning table that maps each string seen to the first instance kept.
     */
    private final HashMap<String, String> strings = new HashMap<>();
    private ArrayList<AppPage> pages = null;
    private int pageId = 0;
    private String superClass = null;
    private String proxy = null;
    private int instanceId = 0;

    AppDefParser(byte[] bytes) {
        data = bytes;
    }

    /**
     * As a side effect, sets superClass and proxy, then returns the instance id; throws
     * JSONException when type, instance or any of their keys is missing.
     */
    private int readMetadata(JSONObject root) throws JSONException {
        JSONObject type = root.getJSONObject("type");
        JSONObject instance = root.getJSONObject("instance");
        superClass = intern(type.getString("superClass"));
        proxy = intern(type.getString("proxy"));
        return instance.getInt("id");
    }

    private String intern(String s) {
        String v = strings.get(s);
        if (v == null) {
            strings.put(s, s);
        } else {
            s = v;
        }
        return s;
    }

    /**
     * Returns an empty string on any failure, such as bad JSON or a missing info or androidUrl
     * key.
     */
    static String extractAndroidUrl(byte[] data) {
        String url = "";
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONObject info = root.getJSONObject("info");
            url = info.getString("androidUrl");
        } catch (Exception ignored) {
        }
        return url;
    }

    /**
     * A pageIndex below zero marks a child page. A placeholder is appended for it and it is stored
     * at the end of pages. Children are read first, recursively, each using its own entries as
     * sub-moblets. A page without entries takes its metadata from defaultMoblet instead.
     */
    private AppPage readMoblet(int pageIndex, JSONObject page, JSONObject defaultMoblet, JSONArray moblets) throws JSONException {
        AppPage[] children = null;
        if (moblets != null) {
            children = new AppPage[moblets.length()];
            for (int i = 0; i < children.length; ++i) {
                JSONObject moblet = moblets.getJSONObject(i);
                children[i] = readMoblet(-1, moblet, moblet, moblet.optJSONArray("entries"));
            }
            // Reset after the children because reading them left their own metadata in the shared
            // fields, so a page with entries gets instance 0 and a null class and proxy.
            instanceId = 0;
            superClass = proxy = null;
        } else {
            instanceId = readMetadata(defaultMoblet);
        }
        // Child pages come after all top-level slots: with two JSON pages and no slot, pages
        // starts at size 2, so the first child gets index 2.
        if (pageIndex < 0) {
            pageIndex = pages.size();
            pages.add(null);
        }
        // Children carry the pageId of the top-level page being read, since only parseAppDef sets
        // that field.
        AppPage p = new AppPage(pageIndex, pageId, page.optInt("blocked") != 0,
                intern(page.getString("name")), intern(page.optString("icon")),
                superClass, proxy, instanceId, children);
        pages.set(pageIndex, p);
        return p;
    }

    private AppDef parseAppDef() throws UnsupportedEncodingException, JSONException {
        String json = new String(data, "UTF-8");
        // Cleared after decoding, so the parser can run only once.
        data = null;
        JSONObject root = new JSONObject(json);
        AdUnit style = new AdUnit(root.optJSONObject("style"));
        // Putting null removes the style key from the root once AdUnit has read it.
        root.put("style", null);
        JSONArray jsonPages = root.getJSONArray("pages");
        JSONObject page;
        JSONArray subMoblets;
        int jsonPageCount = jsonPages.length(),
                pageCount = jsonPageCount,
                slotCount;
        if (pageCount < 1) {
            throw new RuntimeException("No page found on app def");
        }
        JSONObject info = root.getJSONObject("info");
        String sdpProdId = info.optString("sdp_prod_id");
        // 1 when a product id is present, else 0; the one extra slot sits right after the JSON
        // pages.
        slotCount = Math.min(sdpProdId.length(), 1);
        pageCount += slotCount;
        // Pre-filled with nulls so that readMoblet can set top-level pages by index.
        pages = new ArrayList<>(Collections.nCopies(pageCount, (AppPage) null));
        String adProxy = null;
        int adAppId = 0;
        for (int i = 0; i < jsonPageCount; ++i) {
            page = jsonPages.getJSONObject(i);
            pageId = page.getInt("id");
            JSONArray entries = page.optJSONArray("entries");
            subMoblets = page.optJSONArray("moblets");
            int subMobletCount = subMoblets == null ? 0 : subMoblets.length();
            if (subMobletCount < 1 && entries == null) {
                throw new RuntimeException("No moblet found on a page");
            }
            // Ad metadata comes from the last sub-moblet of a page with more than one. Only a
            // usimple class sets adProxy, so later pages keep trying until one does, and each try
            // overwrites adAppId.
            if (adProxy == null && subMobletCount > 1) {
                adAppId = readMetadata(subMoblets.getJSONObject(subMobletCount - 1));
                if (superClass.equals("usimple")) {
                    adProxy = proxy;
                }
            }
            // The first sub-moblet supplies the page's metadata unless the page has entries.
            readMoblet(i, page, subMobletCount < 1 ? null : subMoblets.getJSONObject(0), entries);
        }
        if (slotCount > 0) {
            // The slot page has id -1, instance -1, empty strings and no children.
            pages.set(jsonPageCount, new AppPage(jsonPageCount, -1, false, "", "", "", "", -1, null));
        }
        // The count passed covers the JSON pages plus the slot, but not the child pages appended
        // after them.
        return new AppDef(pages.toArray(new AppPage[pages.size()]), jsonPageCount + slotCount, style, info, adProxy, adAppId, sdpProdId);
    }

    /**
     * Every failure, including a definition with no pages or a page with no moblets, is wrapped in
     * one RuntimeException.
     */
    AppDef parse() {
        try {
            return parseAppDef();
        } catch (Exception e) {
            throw new RuntimeException("Error parsing app def", e);
        }
    }
}
