/*
 * A serializable feed entry parsed from a feed's JSON items, positioned in a list that items of
 * layout 6 split into sections. Each item stores its index in the full list and sectionStart, the
 * number of layout-6 items before it. getSectionIndex subtracts the two to give a non-header
 * item's place among the non-header items. appendItems continues the numbering from the last item,
 * while prepend inserts at the front and rebuilds every following item with fresh positions. The
 * optional sections list collects only non-header items.
 */
package mobi.jalvato.android.core;

import java.util.ArrayList;

import mobi.jalvato.android.app.UMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem implements java.io.Serializable {
    private final int index;
    private final int sectionStart;
    private final int type;
    private final int layout;
    private final String title;
    private final String thumb;
    private final String image;
    private final String video;
    private final String audio;
    private final String description;
    private final String descriptionHtml;
    private final String footer;
    private final String url;
    private final String id;
    private final String availableToSell;

    /**
     * Copies every field from source but takes new position values; prepend uses it to renumber.
     */
    private FeedItem(int index, int sectionStart, FeedItem source) {
        this.index = index;
        this.sectionStart = sectionStart;
        this.type = source.type;
        this.layout = source.layout;
        this.title = source.title;
        this.thumb = source.thumb;
        this.image = source.image;
        this.video = source.video;
        this.audio = source.audio;
        this.description = source.description;
        this.descriptionHtml = source.descriptionHtml;
        this.footer = source.footer;
        this.url = source.url;
        this.id = source.id;
        this.availableToSell = source.availableToSell;
    }

    private FeedItem(int index, int sectionStart, JSONObject jsonItem) {
        this.index = index;
        this.sectionStart = sectionStart;
        // Type defaults to 1 when absent.
        this.type = jsonItem.optInt("type", 1);
        this.title = jsonItem.optString("title");
        this.image = jsonItem.optString("image");
        this.video = jsonItem.optString("video");
        this.audio = jsonItem.optString("audio");
        this.description = jsonItem.optString("description");
        this.descriptionHtml = jsonItem.optString("description_html");
        this.footer = jsonItem.optString("footer");
        this.url = jsonItem.optString("url");
        this.id = jsonItem.optString("id");
        this.availableToSell = jsonItem.optString("available_to_sell");
        int layout = jsonItem.optInt("layout");
        // Layouts outside 0 to 6 fall back to 0.
        if (layout < 0 || layout >= 7) {
            layout = 0;
        }
        // The thumbnail is kept only for layouts that UCell reports as having one.
        this.thumb = UCell.hasThumb(layout) ? jsonItem.optString("thumb") : "";
        // Layout 1 without a description is shown as layout 3
        this.layout = layout == 1 && this.description.length() < 1 ? 3 : layout;
    }

    /**
     * Builds a lone item at index 0 with type 1, layout 1, and only title and body set.
     */
    public FeedItem(String title, String body) {
        index = 0;
        sectionStart = index;
        type = 1;
        layout = 1;
        this.title = title;
        thumb = "";
        image = "";
        video = "";
        audio = "";
        description = body;
        descriptionHtml = "";
        footer = "";
        url = "";
        id = "";
        availableToSell = "";
    }

    /**
     * The new item keeps its own position values and joins sections whatever its layout, and
     * sections restarts with it. The header count restarts at 0 without counting the new item.
     * Example: prepending to [A, header, B] gives A(1,0), header(2,0) and B(3,1), so B's section
     * index is 2.
     */
    public static void prepend(ArrayList<FeedItem> items, ArrayList<FeedItem> sections, FeedItem item) {
        items.add(0, item);
        if (sections != null) {
            sections.clear();
            sections.add(item);
        }
        int sectionStart = 0;
        for (int i = 1; i < items.size(); ++i) {
            FeedItem reindexedItem = new FeedItem(i, sectionStart, items.get(i));
            items.set(i, reindexedItem);
            if (reindexedItem.getLayout() == 6) {
                ++sectionStart;
            } else if (sections != null) {
                sections.add(reindexedItem);
            }
        }
    }

    /**
     * A missing items array adds nothing, and entries without an item object are skipped.
     * Numbering resumes after the last item, adding 1 when that item is a header. Example: a last
     * header at index 4 with sectionStart 1 gives the next item index 5, sectionStart 2 and
     * section index 3.
     */
    public static void appendItems(ArrayList<FeedItem> items, ArrayList<FeedItem> sections, JSONObject jsonFeed) {
        JSONArray jsonItems = jsonFeed.optJSONArray("items");
        if (jsonItems != null) {
            FeedItem last = items.isEmpty() ? null : items.get(items.size() - 1);
            int sectionStart = last == null ? 0 : last.sectionStart + (last.getLayout() == 6 ? 1 : 0);
            for (int i = 0; i < jsonItems.length(); ++i) {
                JSONObject jsonObject = jsonItems.optJSONObject(i);
                if (jsonObject != null) {
                    JSONObject feedItem = jsonObject.optJSONObject("item");
                    if (feedItem != null) {
                        FeedItem item = new FeedItem(items.size(), sectionStart, feedItem);
                        items.add(item);
                        if (item.getLayout() == 6) {
                            ++sectionStart;
                        } else if (sections != null) {
                            sections.add(item);
                        }
                    }
                }
            }
        }
    }

    public static boolean isLastPage(JSONObject jsonFeed) {
        return jsonFeed.optBoolean("isLastPage", false);
    }

    public static boolean isRefreshable(JSONObject jsonFeed) {
        return jsonFeed.optBoolean("isRefreshable", false);
    }

    public static boolean isPostable(JSONObject jsonFeed) {
        return jsonFeed.optBoolean("postable", false);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Shares the URL when there is one, else the description, under the title.
     */
    public void open(UMainActivity activity) {
        activity.shareText(title, url.length() > 0 ? url : description);
    }

    public int getSectionIndex() {
        return index - sectionStart;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Falls back to the description, then to a dash, when the title is empty.
     */
    public String getDisplayTitle() {
        return this.title.length() > 0 ? title : description.length() > 0 ? description : "-";
    }

    public String getThumb() {
        return thumb;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public String getAudio() {
        return audio;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public String getFooter() {
        return footer;
    }

    public int getLayout() {
        return layout;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getAvailableToSell() {
        return availableToSell;
    }
}
