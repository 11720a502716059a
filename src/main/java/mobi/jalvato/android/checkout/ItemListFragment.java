/*
 * Lists a checkout page's feed items with load-more paging, backed by an ItemLoader that supplies
 * the items and fetches thumbnails. attach must run before the list is used, because the
 * loader-backed overrides dereference loader; initController reattaches by page index when the
 * fragment is rebuilt. The thumbnail size is fixed when the activity is first created and is
 * shared with ItemAdapter and the image requests.
 */
package mobi.jalvato.android.checkout;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.list.ListController;
import mobi.jalvato.android.list.LoadMoreListFragment;

/**
 * Shows a list of feed items.
 */
public class ItemListFragment extends LoadMoreListFragment
{
  private ItemLoader loader = null;
  int width = 0;
  int height = 0;

  //-----------------------------------
  ItemListFragment attach(final ItemLoader il)
  {
    // Copies the loader's page index so initController can find the same loader by id after
    // recreation; il.attach registers this fragment with it.
    pageIndex = il.getPageIndex();
    loader = il;
    il.attach(this);
    return this;
  }

  @Override
  protected void bindBitmap(final View view, final int pos, final Bitmap map)
  {
    ((UCell)view).setThumb(map);
  }

  @Override
  protected void requestBitmap(final FeedItem item)
  {
    // Keyed by the item's index and using the same width, height and factor 2 that ItemAdapter
    // passes to the cache lookup.
    loader.requestImage(item.getIndex(), item.getThumb(), width, height, 2);
  }

  @Override // From LoadMoreListFragment
  protected boolean matchesPosition(final View view, final int pos)
  {
    // A recycled row may now show another position, so a late bitmap is bound only when the UCell
    // still reports pos.
    return (view instanceof UCell) && (((UCell)view).getPosition() == pos);
  }

  @Override // From LoadMoreListFragment
  protected void initController()
  {
    attach(ItemLoader.getById(pageIndex));
  }

  @Override // From LoadMoreListFragment
  protected ListController getController()
  {
    return loader;
  }

  @Override // from LoadMoreListFragment
  protected int getTotalCount()
  {
    return (items == null) ? 0 : items.size();
  }

  @Override // From LoadMoreListFragment
  protected BaseAdapter createAdapter()
  {
    return new ItemAdapter(this);
  }

  @Override // From LoadMoreListFragment
  protected boolean isPlaceholderShown()
  {
    boolean result = false;
    // With exactly one row, every page loaded and no error, the list is skipped: the first item
    // opens directly and the placeholder counts as shown.
    if ((totalCount == 1) && loader.isLastPage() && !loader.hasError())
    {
      loader.openFirst(getMainActivity());
      result = true;
    }
    return result;
  }

  @Override // From Fragment
  public void onActivityCreated(final Bundle savedState)
  {
    super.onActivityCreated(savedState);
    if (height < 1) {
      // The chained assignment sets height to the thumbnail height, and the next line overwrites
      // width; the height < 1 guard keeps sizes already set.
      width = height = UCell.thumbHeight();
      width = UCell.thumbWidth();
    }
  }

  //---------------------------------------------------------------------
  // Load More implementation

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Positions at or past totalCount belong to the load-more row, which the superclass handles.
    if (position < totalCount)
    {
      loader.startItem(getMainActivity(), position, 0);
    }
    else
    {
      super.onItemClick(parent, view, position, id);
    }
  }
}
