/*
 * Lays out a GalleryPage's items as a three-column grid inside a list, one list row per three
 * items, with GalleryRowAdapter building the rows. Positions from the base class are mapped
 * between item indexes and row indexes here, thumbnails are requested at the square cell size, and
 * a tap on an image opens the detail pager at that item.
 */
package mobi.jalvato.android.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.list.ListController;
import mobi.jalvato.android.list.LoadMoreListFragment;
import mobi.jalvato.android.u1096212.R;

public class GalleryGrid extends LoadMoreListFragment implements View.OnClickListener {

    private GalleryPage page = null;
    int cellWidth = 0;
    int cellHeight = 0;

    static int cellPadding(Resources res) {
        // Clearing the lowest bit keeps the padding even so halving it is exact: 13 px becomes 12.
        return res.getDimensionPixelSize(R.dimen.cell_padding) & 0xfffe;
    }

    static int cellSize(Resources res, int padding) {
        // Three cells share the width left after four paddings; a 720 px screen with padding 12
        // gives (720 - 48) / 3 = 224, and the result never drops below 16.
        return Math.max(16, (UCell.screenWidth() - 4 * padding) / 3);
    }

    /**
     * Item 7 maps to row 7 / 3 = 2.
     */
    @Override
    protected View findChildForPosition(int position) {
        // three items per row
        return super.findChildForPosition(position / 3);
    }

    GalleryGrid attach(GalleryPage pageIn) {
        pageIndex = pageIn.getPageIndex();
        page = pageIn;
        pageIn.attach(this);
        return this;
    }

    @Override
    protected void bindBitmap(View positionView, int index, Bitmap bitmap) {
        // index % 3 picks the ImageView within the row, so item 5 goes to the third one.
        ImageView img = (ImageView) (((ViewGroup) positionView).getChildAt(index % 3));
        img.setImageBitmap(bitmap);
    }

    @Override
    protected void requestBitmap(FeedItem item) {
        page.requestImage(item.getIndex(), item.getThumb(), cellWidth, cellHeight, 2);
    }

    @Override
    protected boolean matchesPosition(View positionView, int position) {
        return positionView instanceof LinearLayout
                && positionView.getTag() == items.get(position);
    }

    @Override
    protected void initController() {
        attach(GalleryPage.byId(pageIndex));
    }

    @Override
    protected ListController getController() {
        return page;
    }

    @Override
    protected int getTotalCount() {
        // Counts rows, rounding up: 7 items make 3 rows and 0 items make 0.
        return items == null ? 0 : (items.size() + 2) / 3;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new GalleryRowAdapter(this);
    }

    @Override
    public void onClick(View view) {
        FeedItem item = (FeedItem) view.getTag();
        // Empty slots at the end of the last row carry a null tag and are ignored.
        if (item != null) {
            page.openDetail(getMainActivity(), item.getIndex());
        }
    }

}
