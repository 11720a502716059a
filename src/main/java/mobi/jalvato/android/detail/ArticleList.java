/*
 * Shows an HtmlPage's items as a scrolling list with thumbnails, using ArticleAdapter for rows and
 * the page as its list controller. attach links fragment and page both ways and records the page
 * index, so initController can find the page again by id when the fragment is recreated. Thumbnail
 * requests go to the page at the cell size read in onActivityCreated, and decoded bitmaps are set
 * only on the UCell whose position still matches.
 */
package mobi.jalvato.android.detail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.list.ListController;
import mobi.jalvato.android.list.LoadMoreListFragment;

public class ArticleList extends LoadMoreListFragment {

    private HtmlPage page = null;
    int cellWidth = 0;
    int cellHeight = 0;

    ArticleList attach(HtmlPage pageIn) {
        pageIndex = pageIn.getPageIndex();
        page = pageIn;
        pageIn.attach(this);
        return this;
    }

    @Override
    protected void bindBitmap(View positionView, int index, Bitmap bitmap) {
        ((UCell) positionView).setThumb(bitmap);
    }

    @Override
    protected void requestBitmap(FeedItem item) {
        page.requestImage(item.getIndex(), item.getThumb(), cellWidth, cellHeight, 2);
    }

    @Override
    protected boolean matchesPosition(View positionView, int position) {
        // A recycled view may now show another row, so the bitmap is applied only when the UCell's
        // stored position equals the requested one.
        return positionView instanceof UCell
                && ((UCell) positionView).getPosition() == position;
    }

    @Override
    protected void initController() {
        attach(HtmlPage.byId(pageIndex));
    }

    @Override
    protected ListController getController() {
        return page;
    }

    @Override
    protected int getTotalCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new ArticleAdapter(this);
    }

    @Override
    protected boolean isPlaceholderShown() {
        boolean result;

        // With exactly one item on the last page and no error, that item is opened directly
        // instead of the list and true is returned; the open is a side effect of this check.
        if (totalCount == 1 && page.isLastPage() && !page.hasError()) {
            page.openFirst(getMainActivity());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sizes are read only while still unset, so a fragment kept across activity recreation
        // keeps its first values.
        if (cellHeight < 1) {
            cellHeight = UCell.thumbHeight();
            cellWidth = UCell.thumbWidth();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View child, int position, long id) {
        // Positions at or past totalCount are not article rows and are left to the base class.
        if (position < totalCount) {
            page.openItem(getMainActivity(), position, 0);
        } else {
            super.onItemClick(adapter, child, position, id);
        }
    }

}
