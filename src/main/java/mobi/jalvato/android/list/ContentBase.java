/*
 * Base for a page's content. It registers itself as the page's cached content, sends loaded JSON
 * and bitmaps to up to two progress fragments, and opens the page's fragment in the activity.
 * Fragments are held through weak references, so delivery quietly stops once a fragment is gone.
 * Image requests carry slot 0 or 1, and onBitmapLoaded uses that slot to pick the primary or
 * secondary fragment. A valid JSON response goes to the subclass hook onDataLoaded and then
 * releases the manager's task. A rejected one instead asks an owning activity to check for an
 * update.
 */
package mobi.jalvato.android.list;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.cache.BitmapCallback;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UniversoManager;

import org.json.JSONObject;

public class ContentBase implements BitmapCallback, JsonCallback {

  protected final AppPage page;
  /**
   * Weak, so this content, which the page caches, does not keep a fragment alive; null until
   * attach is called.
   */
  private WeakReference<ProgressFragment> fragmentRef = null;
  private WeakReference<ProgressFragment> secondaryFragmentRef = null;

  public ContentBase(final AppPage loader) {
    this.page = loader;
    loader.setCachedContent(this);
  }

  public static ContentBase findById(final int pageIndex) {
    return UniversoManager.peekInstance().getPage(pageIndex).getContent();
  }

  public int getPageIndex() {
    return page.getPageIndex();
  }

  public static void showFragment(final UMainActivity activity, final DialogFragment frag) {
    activity.showUntaggedDialog(frag);
  }

  public static void showFragment(final UMainActivity activity, final Fragment frag,
      final int flags) {
    // Fails fast on a null activity or fragment.
    activity.toString();
    frag.toString();
    activity.replaceFragment(frag, flags);
  }

  public final void attach(UMainActivity activity) {
    activity.setCurrentSection(page);
  }

  public void attach(final ProgressFragment primary) {
    fragmentRef = new WeakReference<ProgressFragment>(primary);
  }

  public void attachPager(final ProgressFragment secondary) {
    secondaryFragmentRef = new WeakReference<ProgressFragment>(secondary);
  }

  protected ProgressFragment getPrimaryFragment() {
    // Null when nothing was attached or the fragment has been collected; deliverBitmap and
    // deliverFlag accept that null and do nothing.
    return null == fragmentRef ? null : fragmentRef.get();
  }

  protected ProgressFragment getSecondaryFragment() {
    return null == secondaryFragmentRef ? null : secondaryFragmentRef.get();
  }

  protected void onDataLoaded(int requestId, JSONObject json) {}

  protected void deliverBitmap(final ProgressFragment fragment, final int index,
      final Bitmap bmp) {
    if (fragment != null) {
      fragment.onBitmapReady(index, bmp);
    }
  }

  protected void deliverFlag(final ProgressFragment fragment, final int index, boolean noData) {
    if (fragment != null) {
      fragment.onFlagChanged(index, noData);
    }
  }

  // Returns whether an owning activity was found and notified.
  private boolean showUpdateInOwner(final ProgressFragment fragment) {
    // A null fragment and a fragment without an activity both count as not found.
    final UMainActivity activity = fragment == null ? null : fragment.getMainActivity();
    if (activity != null) {
      activity.checkUpdate(true);
    }
    return activity != null;
  }

  @Override
  public final void onJsonLoaded(int requestId, JSONObject json) {
    final UniversoManager manager = UniversoManager.peekInstance();
    // On a rejected response the primary fragment's activity is tried first, and the secondary one
    // only when the primary has none.
    if (!manager.isValidResponse(json)) {
      if (!showUpdateInOwner(getPrimaryFragment())) {
        showUpdateInOwner(getSecondaryFragment());
      }
    } else {
      onDataLoaded(requestId, json);
      // Runs only after the subclass has consumed the data.
      manager.releaseTask();
    }
  }

  @Override
  public void onBitmapLoaded(int index, int position, Bitmap bmp) {
    // Slot 0 comes from requestImage and slot 1 from requestSecondaryImage; any other slot is
    // dropped.
    switch (index) {
      case 0:
        deliverBitmap(getPrimaryFragment(), position, bmp);
        break;
      case 1:
        deliverBitmap(getSecondaryFragment(), position, bmp);
        break;
      default:
    }
  }

  public void requestImage(int index, final String url, int w, int h, int ratio) {
    UniversoManager.peekInstance().postRequest(0, index, url, w, h, ratio, this);
  }

  public void requestSecondaryImage(int index, final String url, int w, int h, int ratio) {
    UniversoManager.peekInstance().postRequest(1, index, url, w, h, ratio, this);
  }

  public void open(UMainActivity activity) {
    // The page's lock state is passed on as the replaceFragment flags.
    showFragment(activity, new ProgressFragment(), page.getLockState());
  }

  // Restarts the section; returns whether it was restarted.
  public boolean reload(UMainActivity activity) {
    return false;
  }
}
