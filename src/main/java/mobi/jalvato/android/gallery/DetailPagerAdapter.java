package mobi.jalvato.android.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.u1096212.R;

class DetailPagerAdapter extends PagerAdapter implements View.OnClickListener {

    final GalleryDetailFragment pager;
    private boolean buttons = false;

    @SuppressWarnings("ConstantConditions")
    DetailPagerAdapter(GalleryDetailFragment parent) {
        pager = parent;
    }

    @Override
    public int getCount() {
        return pager.pages.size() + pager.extraCount;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View positionView;
        if (position >= pager.pages.size()) {
            positionView = pager.createPlaceholderView();
        } else {
            positionView = pager.getActivity().getLayoutInflater()
                    .inflate(R.layout.ugallery_image, null);
            positionView.setTag(pager.pages.get(position));
            View clickable = positionView.findViewById(R.id.ucell_image);
            clickable.setOnClickListener(this);
        }
        pager.pager.addView(positionView, 0);
        return positionView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pager.pager.removeView((View) object);
    }

    @Override
    public void onClick(View elt) {
        ViewParent parent = elt.getParent();

        if (parent instanceof View) {
            View target = (View) parent;

            if (target.getTag() instanceof FeedItem) {
                int state;

                buttons = !buttons;
                state = buttons ? View.VISIBLE : View.GONE;
                pager.getView().findViewById(R.id.overlay).setVisibility(state);
            }
        }
    }

}
