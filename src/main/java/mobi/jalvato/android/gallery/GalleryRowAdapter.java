/*
 * Builds the rows of GalleryGrid: each list row is a horizontal LinearLayout of three ImageViews,
 * one per item, and the row count is the grid's totalCount. Thumbnails come from ImageLoader's
 * cache at the grid cell size and missing ones are queued on the grid. Taps on the images go to
 * the grid itself, while the rows stay disabled.
 */
package mobi.jalvato.android.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

class GalleryRowAdapter extends BaseAdapter {

    final GalleryGrid grid;

    GalleryRowAdapter(GalleryGrid parent) {
        grid = parent;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return grid.totalCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row has the same structure, so one view type lets any recycled row be reused.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    private LinearLayout createRow(final Context ctx) {
        LinearLayout positionView = new LinearLayout(ctx);
        UCell.applyCellStyle(positionView, UniversoManager.peekInstance().getAdUnit(), 1, 0);
        positionView.setGravity(Gravity.CENTER);
        int padding = GalleryGrid.cellPadding(grid.getResources());
        int halfPadding = (padding / 2);
        // The cell size is computed once, when the first row is built, and stored on the grid for
        // later rows and bitmap requests.
        if (grid.cellWidth < 1) {
            grid.cellWidth = grid.cellHeight = GalleryGrid.cellSize(grid.getResources(), padding);
        }
        // Each box is the cell plus padding and each image is padded by half on every side, so the
        // image area equals the cell size; with cell 224 and padding 12 the box is 236 px.
        LinearLayout.LayoutParams eltLayout = new LinearLayout.LayoutParams(grid.cellWidth + padding, grid.cellHeight + padding);
        eltLayout.setMargins(0, halfPadding, 0, halfPadding);
        for (int i = 0; i < 3; ++i) {
            ImageView image = new ImageView(ctx);
            image.setPadding(halfPadding, halfPadding, halfPadding, halfPadding);
            image.setBackgroundResource(R.drawable.selector_std);
            image.setOnClickListener(grid);
            positionView.addView(image, eltLayout);
        }
        return positionView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout positionView;
        if (convertView != null) {
            positionView = (LinearLayout) convertView;
        } else {
            positionView = createRow(grid.getActivity());
        }

        // Row 2 covers items 6, 7 and 8.
        int itemIndex = position * 3;
        positionView.setTag(grid.items.get(position));
        for (int i = 0; i < 3; ++i) {
            Bitmap bitmap = null;
            FeedItem elt = null;

            // Slots past the last item get a null tag, are not clickable and get a null bitmap,
            // which clears any image left in a recycled row.
            if (itemIndex + i < grid.items.size()) {
                elt = grid.items.get(itemIndex + i);
                bitmap = ImageLoader.loadScaledBitmap(elt.getThumb(), grid.cellWidth, grid.cellHeight, 2);

                // Uncached thumbnails with a non-empty URL are queued and set later through
                // GalleryGrid.bindBitmap.
                if (bitmap == null && elt.getThumb().length() > 0) {
                    grid.queueBitmap(elt);
                }
            }

            ImageView image = (ImageView) positionView.getChildAt(i);
            image.setTag(elt);
            image.setClickable(elt != null);
            image.setImageBitmap(bitmap);
        }

        return positionView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as a whole; taps are handled by the individual images.
        return false;
    }

}
