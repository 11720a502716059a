package mobi.jalvato.android.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.checkout.ItemLoader;
import mobi.jalvato.android.detail.HtmlPage;
import mobi.jalvato.android.frame.WebSection;
import mobi.jalvato.android.gallery.GalleryPage;
import mobi.jalvato.android.list.ContentBase;
import mobi.jalvato.android.moblet.map.MapItem;
import mobi.jalvato.android.menu.MenuSection;
import mobi.jalvato.android.u1096212.R;

/**
 * Represents a page or moblet of the application
 */
public class AppPage {
    /** Cached icon drawable */
    private WeakReference<Drawable> cachedDrawable = null;
    /** Contains a reference to the cached content */
    private WeakReference<ContentBase> cachedContent = null;

    private final int pageIndex; //< Sent as page_index
    private final int pageId; //< Sent as page_id; -1 for the home page
    private final boolean blocked; //< True - the content is always a plain ContentBase
    private final String title; //< Title of the page
    private final String iconUrl; //< Icon URL, may be empty
    private final String type; //< Moblet type such as "ulist" or "uframe"
    private final String code; //< Code passed to the URL builder
    private final int mobletCode; //< Sent as moblet_code
    private final AppPage[] children; //< Child pages or null

    /** Level set by setLevel(), Integer.MAX_VALUE until then */
    private int level = Integer.MAX_VALUE;

    AppPage(int pageIndex, int pageId, boolean blocked, String title, String iconUrl,
            String type, String code, int mobletCode, AppPage[] children)
    {
        this.pageIndex = pageIndex;
        this.pageId = pageId;
        this.blocked = blocked;
        this.title = title;
        this.iconUrl = iconUrl;
        this.type = type;
        this.code = code;
        this.mobletCode = mobletCode;
        this.children = children;
    }

    /** Builds a key from a moblet code and a level */
    public static String makeKey(int mobletCode, int level) {
        return mobletCode + "_" + level;
    }

    /**
     * Creates or returns a previously created drawable for the icon of this page
     * and sets its bounds to squareSizePixels x squareSizePixels
     * @param resources Application Resources instance
     * @param squareSizePixels Width and Height of the drawable in pixels
     */
    public Drawable getIcon(Resources resources, int squareSizePixels) {
        if (cachedDrawable != null) {
            Drawable dw = cachedDrawable.get();
            if (dw != null) {
                dw.setBounds(0, 0, squareSizePixels, squareSizePixels);
                return dw;
            }
        }

        Bitmap bmp;

        if (iconUrl.length() > 0)
            bmp = ImageLoader.loadBitmap(iconUrl);
        else
            bmp = null;

        Drawable dw;

        if (bmp == null)
            dw = resources.getDrawable(R.drawable.ic_launcher);
        else {
            bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            dw = new BitmapDrawable(resources, bmp);
            dw.setFilterBitmap(true);
        }

        dw.setBounds(0, 0, squareSizePixels, squareSizePixels);
        cachedDrawable = new WeakReference<>(dw);
        return dw;
    }

    public String getCode() { return code; }

    /**
     * Creates an URL for an HTTP request for this page
     * @param requestCode Request code passed to the URL builder
     * @return StringBuilder with the URL and the common params
     */
    public StringBuilder buildUrl(String requestCode) {
        UniversoManager app = UniversoManager.peekInstance();
        StringBuilder url = app.buildUrl(code, mobletCode, requestCode);
        appendParams(url, false);
        return url;
    }

    /**
     * Appends common params as page index, mobletCode, subscription date for the premium content
     * @param url StringBuilder to append to
     * @param appendMobletCode True - append mobletCode; false - skip appending mobletCode
     * @return The same StringBuilder reference
     */
    public StringBuilder appendParams(StringBuilder url, boolean appendMobletCode) {
        UniversoManager app = UniversoManager.peekInstance();

        url.append("&page_id=").append(pageId);
        url.append("&page_index=").append(pageIndex);
        if (appendMobletCode)
            url.append("&moblet_code=").append(mobletCode);

        if (pageIndex > 0 && app.isPremium()) {
            String date = app.getCredentials().getSubscriptionDate();
            if (date.length() > 0)
                url.append("&subscription_date=").append(date);
        }

        return url;
    }

    public void setLevel(int level) { this.level = level; }

    public void setCachedContent(ContentBase content) {
        cachedContent =  new WeakReference<>(content);
    }

    public void open(UMainActivity activity) { getContent().open(activity); }

    public int getPageIndex() { return pageIndex; }

    public String getLevelKey(int level) { return makeKey(mobletCode, level); }

    /** Returns the page title or the subscription title if the page has the pageId == -1 */
    public String getTitle() {
        return pageId == -1 ? UniversoManager.peekInstance().getCredentials().getTitle() : title;
    }

    public boolean isHome() { return pageId == -1; }

    public String getIconUrl() { return iconUrl; }

    public AppPage[] getChildren() { return children; }

    /** 1 if the page index is below the manager's slot, 0 otherwise */
    public int getLockState() {
        UniversoManager app = UniversoManager.peekInstance();
        return pageIndex < app.getSlot() ? 1 : 0;
    }

    public int getLevel() { return level; }

    /** Returns a new ContentBase-derived object for this page based on its type or children availability */
    public ContentBase createContent() {
        ContentBase content;

        if (blocked)
            content = new ContentBase(this);
        else if (children != null)
            content = new MenuSection(this);
        else if (type.equals("ulist"))
            content = new HtmlPage(this);
        else if (type.equals("ugallery"))
            content = new GalleryPage(this);
        else if (type.equals("umap"))
            content = new MapItem(this);
        else if (type.equals("upurchase"))
            content = new ItemLoader(this);
        else if (type.equals("uframe"))
            content = new WebSection(this);
        else
            content = new ContentBase(this);

        return content;
    }

    public ContentBase getContent() {
        ContentBase content;

        if (cachedContent != null) {
            content = cachedContent.get();
            if (content != null)
                return content;
        }

        content = createContent();
        return content;
    }

    /** Creates the content of a page without children that is not a frame, otherwise releases the manager's task */
    public void load() {
        if (children != null || type.equals("uframe"))
            UniversoManager.peekInstance().releaseTask();
        else
            createContent();
    }

    /** True if load() sends a request, whose response releases the manager's task */
    boolean sendsRequest() {
        return !blocked && children == null && (type.equals("ulist") || type.equals("ugallery")
                || type.equals("umap") || type.equals("upurchase"));
    }
}
