/*
 * Controls an HTML article page: it adds html and image-width parameters to the feed request,
 * opens the list fragment, and opens a MediaDetailFragment for a chosen item. collectUrls gathers
 * the image URLs to fetch: thumbnails and full-width images through addUrls, plus every image
 * referenced in the items' HTML descriptions, found by parsing each description with this object
 * as the Html.ImageGetter.
 */
package mobi.jalvato.android.detail;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ContentBase;
import mobi.jalvato.android.list.ListController;

public class HtmlPage extends ListController implements Html.ImageGetter {

    /**
     * Target set for getDrawable; it is set only for the duration of collectUrls and null
     * otherwise.
     */
    private HashSet<String> urls = null;

    public HtmlPage(AppPage pageIn) {
        super(pageIn, new ArrayList<FeedItem>());
    }

    public static HtmlPage byId(final int id) {
        return (HtmlPage) ContentBase.findById(id);
    }

    @Override
    public void appendParams(StringBuilder params) {
        UniversoManager app = UniversoManager.peekInstance();

        params.append("&html=true");
        // With the cache enabled the request asks for UCell.imageWidth, otherwise for the
        // alternative width.
        params.append("&img_width=").append(app.isCacheEnabled() ? UCell.imageWidth() : UCell.altImageWidth());
    }

    @Override
    protected void collectUrls(HashSet<String> urlSet) {
        int imageSize;

        imageSize = UCell.imageWidth();
        addUrls(urlSet, UCell.thumbWidth(), UCell.thumbHeight(), 2, imageSize, imageSize, 1);
        // images referenced by the HTML descriptions are collected through getDrawable
        urls = urlSet;
        for (FeedItem elt : items) {
            if (elt.getDescriptionHtml().length() > 0) {
                // Parsing calls getDrawable once for each img tag, which adds its source to urls;
                // the Spanned result is discarded.
                Html.fromHtml(elt.getDescriptionHtml(), this, null);
            }
        }
        urls = null;
    }

    @Override
    public void open(UMainActivity activity) {
        showFragment(activity, new ArticleList().attach(this), page.getLockState());
    }

    void openItem(UMainActivity activity, int index, int flags) {
        // The pager starts at the item's section index, not at its list position.
        MediaDetailFragment frg = new MediaDetailFragment().attach(this, items.get(index).getSectionIndex());
        showFragment(activity, frg, flags);
    }

    @Override
    public boolean reload(UMainActivity activity) {
        // Reloading opens a fresh controller over the same AppPage, so items and state start over.
        new HtmlPage(page).open(activity);
        return true;
    }

    void openFirst(UMainActivity activity) {
        openItem(activity, 0, page.getLockState() | 4);
    }

    @Override
    public Drawable getDrawable(String url) {
        urls.add(url);
        return null;
    }

}
