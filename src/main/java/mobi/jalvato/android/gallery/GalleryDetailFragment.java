/*
 * Shows a gallery's items full screen in a pager, one image per page, with an overlay carrying a
 * title, a close button and an optional banner ad. attach ties it to a GalleryPage and a start
 * index and records the page index, so initController can find the page again after recreation.
 * The title doubles as a share button when content sharing is enabled, and onClick dispatches taps
 * by view id.
 */
package mobi.jalvato.android.gallery;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.SimpleAd;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ListController;
import mobi.jalvato.android.list.PagerFragment;
import mobi.jalvato.android.u1096212.R;

public class GalleryDetailFragment extends PagerFragment implements View.OnClickListener {

    private GalleryPage gallery = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super creates the dialog, since the dialog is built with
        // the style in effect at that moment.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        return super.onCreateDialog(savedInstanceState);
    }

    GalleryDetailFragment attach(GalleryPage pageIn, final int startIndex) {
        pageIndex = pageIn.getPageIndex();
        gallery = pageIn;
        startPosition = startIndex;
        pageIn.attachPager(this);
        return this;
    }

    @Override
    protected void updateTitle(FeedItem item) {
        TextView title = (TextView) getView().findViewById(R.id.title);
        // The title view may be absent from the layout, in which case nothing is updated; a null
        // item shows the loading label.
        if (title != null) {
            if (item != null) {
                title.setText(item.getTitle());
            } else {
                title.setText(R.string.lbl_loading);
            }
        }
    }

    @Override
    protected void initController() {
        // No start index survives recreation, so -1 is passed.
        attach(GalleryPage.byId(pageIndex), -1);
    }

    @Override
    protected ListController getController() {
        return gallery;
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new DetailPagerAdapter(this);
    }

    @Override
    protected void setupOverlay() {
        View overlay = getView().findViewById(R.id.overlay);
        UniversoManager app = UniversoManager.peekInstance();

        SimpleAd banner = app.getBannerAd();
        // The banner is shown only when its bitmap is already cached; no download starts here, and
        // without one the banner view gets no click listener.
        Bitmap bannerThumb = banner != null ? banner.getCachedBitmap() : null;

        if (bannerThumb != null) {
            ImageView bannerImageView = ((ImageView) overlay.findViewById(R.id.main_banner));
            bannerImageView.setImageBitmap(bannerThumb);
            bannerImageView.setOnClickListener(this);
        }

        overlay.findViewById(R.id.close).setOnClickListener(this);

        View share = overlay.findViewById(R.id.title);
        // Without sharing, the title's compound drawables are removed and it gets no click
        // listener.
        if (app.isContentShareEnabled()) {
            share.setOnClickListener(this);
        } else {
            ((TextView) share).setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title:
                shareCurrent();
                break;
            case R.id.main_banner:
                // The listener for this id is set only when setupOverlay found a banner with a
                // cached bitmap.
                getMainActivity().openUrl(UniversoManager.peekInstance().getBannerAd().getClickUrl(), "banner_click");
                break;
            case R.id.close:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        underConstructionRes = 0;
        bodyLayout = R.layout.ugallery_pager;
        offscreenLimit = 8;
    }

}
