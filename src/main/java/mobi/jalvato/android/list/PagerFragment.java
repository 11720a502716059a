/*
 * Shows a controller's FeedItem list in a ViewPager, with an optional extra page past the end that
 * loads the next page of items or shows an error. Page selection is debounced through this
 * Runnable: onPageSelected posts run, which calls loadCell for the latest page. loadCell then
 * takes that page's image from the cache or asks the controller for it. The controller answers
 * through onBitmapReady and onFlagChanged, which act only while visible is true, from
 * onActivityCreated until onDestroyView.
 */
package mobi.jalvato.android.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.ViewPagerHalt;
import mobi.jalvato.android.core.ZoomImageView;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.u1096212.R;

public abstract class PagerFragment extends ProgressFragment
    implements ViewPager.OnPageChangeListener, Runnable {

  protected int defaultVisibility = View.VISIBLE;

  /**
   * Whether the next-page request may be sent from the extra page; it is false while a request is
   * outstanding.
   */
  boolean canLoadMore = false;

  /**
   * Allows one image request to the controller at a time: it is cleared when a request is sent and
   * set again when a bitmap arrives.
   */
  private boolean canRequestImage = false;

  boolean hasError = false;

  private int currentIndex = 0;

  private int pendingIndex = 0;

  /**
   * Milliseconds until the next run. onPageSelected sets it to 25, and each layout retry in
   * loadCell doubles it.
   */
  private int retryDelay = 2;

  public boolean visible = false;

  protected int startPosition = -1;

  public ViewPager pager = null;

  protected PagerAdapter adapter = null;

  public List<FeedItem> pages = null;

  /**
   * 1 when the controller has more pages, which adds the extra page after the items; 0 on the last
   * page.
   */
  public int extraCount = 0;

  protected int offscreenLimit = 1;

  private void loadImage(final int index, final String url, final ImageView img) {
    // Views sized with WRAP_CONTENT get a square bitmap of the cell size; other views ask with
    // MATCH_PARENT for both sides.
    final int height = img.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
        ? UCell.getCellSize() : ViewGroup.LayoutParams.MATCH_PARENT;

    // The pager must be a ViewPagerHalt when cells are zoomable, so that a zoomed image can stop
    // paging.
    if (img instanceof ZoomImageView) {
      ((ZoomImageView) img).setPager((ViewPagerHalt) pager);
    }

    Bitmap bmp = ImageLoader.loadScaledBitmap(url, height, height, 1);
    if (bmp != null) {
      img.setImageBitmap(bmp);
      setProgressVisible(false, index);
    } else if (canRequestImage) {
      canRequestImage = false;

      getController().requestSecondaryImage(index, url, height, height, 1);
    }
  }

  private void bindTitle(View holder) {
    int visibility = defaultVisibility;
    int text = R.string.lbl_loading;
    int loaderVisibility = View.VISIBLE;
    TextView title = (TextView) holder.findViewById(R.id.ucell_title);
    if (hasError) {
      visibility = View.VISIBLE;
      text = R.string.err_no_extra_data;
      loaderVisibility = View.GONE;
      // On error, the error text and a click handler replace the loading text and the spinner.
      title.setOnClickListener(new TitleClickListener(this));
    }
    title.setText(text);
    title.setVisibility(visibility);
    holder.findViewById(R.id.ucell_progress).setVisibility(loaderVisibility);
  }

  private void setProgressVisible(boolean visible, int index) {
    final View progress = findCellView(index, R.id.ucell_progress);
    if (progress != null) {
      progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private View findCellView(final int index, final int viewId) {
    // Page views are tagged with their FeedItem, so this finds a cell only while the pager keeps
    // its view; otherwise it returns null.
    View cell = pager.findViewWithTag(pages.get(index));
    return cell == null ? null : cell.findViewById(viewId);
  }

  private ImageView getCellImage(int index) {
    return (ImageView) findCellView(index, R.id.ucell_image);
  }

  private void loadCell(int index) {
    currentIndex = index;
    // An index past the items is the extra page. It asks for more once, and canLoadMore stays true
    // only if loadNextPage returned false.
    if (index >= pages.size()) {
      if (canLoadMore && !hasError) {
        canLoadMore = !getController().loadNextPage();
      }
      updateTitle(null);
    } else {
      FeedItem cell = pages.get(index);
      updateTitle(cell);

      final String url = cell.getImage();
      // Cells with an empty image URL, or cells shown as a description, load no image.
      if (url.length() >= 1 && !canShowDescription(cell)) {
        final ImageView img = getCellImage(index);
        // From 25 ms, the retries post after 50, 100, 200, 400, 800, 1600 and 3200 ms; the next
        // call then stops because the delay exceeds 1600.
        if (img == null || img.getWidth() <= 0) {
          // Image view not laid out yet: retry with a growing delay.
          if (retryDelay > 400 * 4) {
            return;
          }
          retryDelay *= 2;
          pager.postDelayed(this, retryDelay);
        } else if (img.getDrawable() == null) {
          loadImage(index, url, img);
        }
      }
    }
  }

  protected boolean canShowDescription(FeedItem cell) {
    return false;
  }

  public boolean isHtmlItem(FeedItem cell) {
    return canShowDescription(cell);
  }

  @Override
  public void onPageSelected(int index) {
    pendingIndex = index;
    // Removing pending runs first means fast swipes load only the page finally selected, 25 ms
    // after its selection.
    pager.removeCallbacks(this);
    pager.postDelayed(this, retryDelay = 25);
  }

  protected void updateTitle(FeedItem cell) {
    // hook
  }

  protected abstract void initController();

  protected abstract ListController getController();

  @Override
  public void onPageScrolled(int index, float offset, int px) {
    // nop
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    // nop
  }

  protected abstract PagerAdapter createPagerAdapter();

  protected void setupOverlay() {
  }

  private void setupPager() {
    // Only a non-empty list builds the pager.
    if (pages != null && pages.size() >= 1) {
      extraCount = getController().isLastPage() ? 0 : 1;
      setLoading(false);

      adapter = createPagerAdapter();

      pager = (ViewPager) getView().findViewById(R.id.prime);
      pager.setVisibility(View.VISIBLE);
      pager.setAdapter(adapter);
      pager.setOnPageChangeListener(this);
      pager.setOffscreenPageLimit(offscreenLimit);
      View strip = pager.findViewById(R.id.strip);
      if (strip != null) {
        UCell.styleTitleStrip((PagerTitleStrip) strip);
      }

      // A requested start position is used once. onPageSelected is called directly because the
      // pager may send no selection event for the item it first shows.
      if (startPosition >= 0) {
        pager.setCurrentItem(startPosition);
        onPageSelected(startPosition);
        startPosition = -1;
      } else {
        onPageSelected(pager.getCurrentItem());
      }
      setupOverlay();
    }
  }

  @Override
  public void onBitmapReady(int index, Bitmap bmp) {
    if (visible) {
      canRequestImage = true;
      ImageView img = getCellImage(index);
      if (img != null) {
        img.setImageBitmap(bmp);
        setProgressVisible(false, index);
      }
      // If the user moved on while this bitmap loaded, the current page's image is requested now
      // that requests are allowed again.
      if (index != currentIndex) {
        loadCell(currentIndex);
      }
    }
  }

  @Override
  public void onFlagChanged(int index, boolean noData) {
    if (visible) {
      hasError = noData;
      // No adapter yet means this is the first answer: no data shows a message, and data builds
      // the pager.
      if (adapter == null) {
        if (noData) {
          showMessage(R.string.err_no_data);
        } else {
          setupPager();
        }
      } else {
        if (noData) { // failure
          showLoadMore();
        } else {
          // After a next page arrives, the extra page count is recomputed and the current page is
          // reloaded; it may now be an item at the extra page's old index.
          extraCount = getController().isLastPage() ? 0 : 1;
          adapter.notifyDataSetChanged();

          loadCell(currentIndex);
        }
      }
      // Any answer ends the outstanding next-page request.
      canLoadMore = true;
    }
  }

  protected void showLoadMore() {
    View holder = pager.findViewById(R.id.body_more);
    if (holder != null) {
      bindTitle(holder);
    }
  }

  public View createPlaceholderView() {
    View holder = getActivity().getLayoutInflater().inflate(R.layout.ucell_more, null);
    bindTitle(holder);
    return holder;
  }

  protected void shareCurrent() {
    if (pager != null) {
      final int position = pager.getCurrentItem();

      // The extra page has no item to open.
      if (position < pages.size()) {
        pages.get(position).open(getMainActivity());
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    visible = true;
    canRequestImage = true;
    canLoadMore = true;

    if (getController() == null) {
      initController();
    }
    // Extra cells, when the controller has them, take the place of its items.
    pages = getController().getExtraCells() != null ? getController().getExtraCells() : getController().getItems();

    getController().attach(getMainActivity());

    setupPager();
  }

  @Override
  public void onDestroyView() {
    // Late callbacks and posted runs check visible, so they do nothing after this.
    visible = false;

    if (pager != null) {
      pager.setAdapter(null);
      pager = null;
    }
    adapter = null;
    pages = null;

    super.onDestroyView();
  }

  @Override
  public void run() {
    // A run posted before the view was destroyed may still fire.
    if (visible) {
      loadCell(pendingIndex);
    }
  }
}
