/*
 * Part of the stand-in for the app's own backend (see StandInServer): the feeds of the list pages.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed area, for the moblets whose type is "ulist", "ugallery" or "upurchase":
 * <ul>
 * <li>{@code /moblets/?app_id=…&moblet_code=<id>&page=<n>&…}: page n (from 1) of the items of
 *     stubs/data/feeds/&lt;id&gt;.json, {@link #PAGE_SIZE} a page, posted items first, with the feed's
 *     "isRefreshable" and "postable" and whether this is the last page.</li>
 * <li>{@code /moblets/post?…&moblet_code=<id>&user=…&content=…}: on a postable feed, adds an item by that
 *     user with that text at the head of the feed; 404 on another feed.</li>
 * </ul>
 */
final class FeedArea implements Area {
    static final int PAGE_SIZE = 10;

    /** Items posted to each feed, newest first. */
    private final Map<Integer, List<JSONObject>> posted = new ConcurrentHashMap<Integer, List<JSONObject>>();

    @Override
    public boolean handle(Request request) throws IOException {
        boolean post = request.path.equals("/moblets/post");
        if (!post && !request.path.equals("/moblets/")) {
            return false;
        }
        int code = request.intParam("moblet_code", Integer.MIN_VALUE);
        String type = StandInServer.mobletType(code);
        if (!"ulist".equals(type) && !"ugallery".equals(type) && !"upurchase".equals(type)) {
            return false;
        }
        if (!StandInServer.checkAppId(request)) {
            return true;
        }
        File file = StandInServer.dataFile("feeds/" + code + ".json");
        if (!file.isFile()) {
            request.notFound("no feed data for moblet " + code + " (stubs/data/feeds/" + code + ".json)");
            return true;
        }
        try {
            JSONObject feed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<JSONObject> items = items(code);
            if (post) {
                String user = request.param("user");
                String content = request.param("content");
                if (!feed.optBoolean("postable") || user == null || content == null) {
                    request.notFound("feed " + code + " takes no post");
                    return true;
                }
                items.add(0, new JSONObject().put("item",
                        new JSONObject().put("layout", 4).put("title", user).put("description", content)));
                request.sendJson("{}");
                return true;
            }
            JSONArray all = feed.getJSONArray("items");
            List<Object> whole = new ArrayList<Object>(items);
            for (int i = 0; i < all.length(); i++) {
                whole.add(all.get(i));
            }
            int from = (Math.max(request.intParam("page", 1), 1) - 1) * PAGE_SIZE;
            int to = Math.min(from + PAGE_SIZE, whole.size());
            JSONArray page = new JSONArray();
            for (int i = from; i < to; i++) {
                page.put(whole.get(i));
            }
            request.sendJson(new JSONObject().put("items", page).put("isLastPage", to >= whole.size())
                    .put("isRefreshable", feed.optBoolean("isRefreshable"))
                    .put("postable", feed.optBoolean("postable")).toString());
        } catch (JSONException e) {
            throw new IOException("bad feed data " + file, e);
        }
        return true;
    }

    private List<JSONObject> items(int code) {
        List<JSONObject> list = posted.get(code);
        if (list == null) {
            posted.putIfAbsent(code, new ArrayList<JSONObject>());
            list = posted.get(code);
        }
        return list;
    }

    @Override
    public void reset() {
        posted.clear();
    }
}
