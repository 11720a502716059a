/*
 * Supplies pages for GalleryDetailFragment's pager: one image page per loaded item, followed by
 * extraCount placeholder pages. Tapping an item's image toggles the fragment's overlay.
 */
package mobi.jalvato.android.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.u1096212.R;

class DetailPagerAdapter extends PagerAdapter implements View.OnClickListener {

    final GalleryDetailFragment fragment;
    private boolean buttons = false;

    @SuppressWarnings("ConstantConditions")
    DetailPagerAdapter(GalleryDetailFragment parent) {
        fragment = parent;
    }

    @Override
    public int getCount() {
        // For 10 items and 1 extra the pager has 11 pages.
        return fragment.pages.size() + fragment.extraCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager rebuild every page whenever the data set changes, so no
        // page keeps a stale item.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View positionView;
        // Positions from pages.size onward are placeholders.
        if (position >= fragment.pages.size()) {
            positionView = fragment.createPlaceholderView();
        } else {
            positionView = fragment.getActivity().getLayoutInflater()
                    .inflate(R.layout.ugallery_image, null);
            // The item is kept as the page's tag so onClick can tell item pages from placeholders.
            positionView.setTag(fragment.pages.get(position));
            View clickable = positionView.findViewById(R.id.ucell_image);
            clickable.setOnClickListener(this);
        }
        // Pages are added at index 0 of the fragment's pager and removed from it in destroyItem.
        fragment.pager.addView(positionView, 0);
        return positionView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragment.pager.removeView((View) object);
    }

    @Override
    public void onClick(View view) {
        ViewParent parent = view.getParent();

        if (parent instanceof View) {
            View target = (View) parent;

            // One toggle is shared by all pages: the first tap on any image shows the overlay, the
            // next hides it.
            if (target.getTag() instanceof FeedItem) {
                int state;

                buttons = !buttons;
                state = buttons ? View.VISIBLE : View.GONE;
                fragment.getView().findViewById(R.id.overlay).setVisibility(state);
            }
        }
    }

}
