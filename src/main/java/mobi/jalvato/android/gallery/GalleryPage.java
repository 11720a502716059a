/*
 * Controls a gallery page: it opens the grid fragment, opens the detail pager for a chosen item,
 * and lists the images to fetch. collectUrls asks for thumbnails at the grid's square cell size,
 * computed the same way GalleryGrid does, and for full images at screen size.
 */
package mobi.jalvato.android.gallery;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ContentBase;
import mobi.jalvato.android.list.ListController;

public class GalleryPage extends ListController {

    public GalleryPage(AppPage pageIn) {
        super(pageIn, null);
    }

    public static GalleryPage byId(final int id) {
        return (GalleryPage) ContentBase.findById(id);
    }

    @Override
    protected void collectUrls(HashSet<String> urls) {
        Resources res = UniversoManager.peekInstance().getResources();
        int cellSize = GalleryGrid.cellSize(res, GalleryGrid.cellPadding(res));
        addUrls(urls, cellSize, cellSize, 2, UCell.screenWidth(), UCell.screenHeight(), 1);
    }

    @Override
    public void open(UMainActivity activity) {
        showFragment(activity, new GalleryGrid().attach(this), page.getLockState());
    }

    void openDetail(UMainActivity activity, int index) {
        // Unlike open, no lock state is passed to showFragment here.
        showFragment(activity, new GalleryDetailFragment().attach(this, index));
    }

    @Override
    public ArrayList<FeedItem> getItems() {
        return items;
    }

}
