/*
 * Feeds an article list: the row count comes from ArticleList.totalCount and each row is built
 * from the list's FeedItem at that position. Rows are UCell views chosen by layout and row parity.
 * A thumbnail comes from ImageLoader's scaled cache when it is there; otherwise the item is queued
 * on the list so the bitmap can be delivered later.
 */
package mobi.jalvato.android.detail;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;

class ArticleAdapter extends BaseAdapter {

    final ArticleList parent;

    ArticleAdapter(ArticleList parentIn) {
        parent = parentIn;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return parent.totalCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 14;
    }

    /**
     * Layout 3 at position 5 gives 3 * 2 + 1 = 7; since getViewTypeCount returns 14, layout values
     * must stay within 0 to 6.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem elt = parent.items.get(position);

        // one type per layout and row parity
        return elt.getLayout() * 2 + (position & 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        FeedItem elt;
        Bitmap bitmap;
        UCell view;

        elt = parent.items.get(position);
        // A null bitmap here means the scaled thumbnail is not cached yet; the cell is still bound
        // now and gets its image later through queueBitmap.
        bitmap = ImageLoader.loadScaledBitmap(elt.getThumb(), parent.cellWidth, parent.cellHeight, 2);
        // Reusing the view is sound because the view type already encodes layout and parity, so a
        // recycled view was built for the same combination.
        if (convertView != null) {
            view = (UCell) convertView;
        } else {
            view = UCell.create(parent.getActivity(),
                    parentView, elt.getLayout(), position & 1);
        }
        view.bind(elt, position, bitmap, parent.cellHeight);
        if (bitmap == null) {
            // Items with an empty thumb URL are never queued, so their cell stays without an
            // image.
            if (elt.getThumb().length() > 0) {
                parent.queueBitmap(elt);
            }
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        FeedItem elt = parent.items.get(position);

        return UCell.isEnabledLayout(elt.getLayout());
    }

}
