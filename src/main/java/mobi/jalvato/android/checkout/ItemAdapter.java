/*
 * Adapts the owning ItemListFragment's feed items to UCell rows, reading the items, the count and
 * the thumbnail size straight from that fragment's fields. Thumbnails come from the image cache at
 * bind time; on a miss with a non-empty thumb URL the item is queued with the fragment for
 * download.
 */
package mobi.jalvato.android.checkout;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;

class ItemAdapter  extends BaseAdapter
{
  final ItemListFragment owner;

  ItemAdapter(final ItemListFragment owner) {
    super();
    this.owner = owner;
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  @Override
  public int getCount()
  {
    // The row count is the fragment's totalCount field, not the size of items.
    return owner.totalCount;
  }

  @Override
  public Object getItem(final int index)
  {
    return null;
  }

  @Override
  public long getItemId(final int index)
  {
    // The position doubles as the id, which is what hasStableIds reports.
    return index;
  }

  @Override
  public int getItemViewType(final int index)
  {
    // Combines layout and row parity, for example layout 3 at index 5 gives 3 * 2 + 1 = 7; results
    // must stay below getViewTypeCount.
    return owner.items.get(index).getLayout() * 2 + (index & 1);
  }

  @Override
  public View getView(final int index, final View view, ViewGroup parent)
  {
    FeedItem item = owner.items.get(index);
    Bitmap thumb = ImageLoader.loadScaledBitmap(item.getThumb(),
                    owner.width, owner.height, 2);

    // A recycled view is reused as is; this relies on it having the same view type, which fixes
    // both layout and parity.
    UCell cell = (view != null) ? (UCell)view :
        UCell.create(owner.getActivity(), parent, item.getLayout(), index & 1);

    cell.bind(item, index, thumb, owner.height);
    if ((thumb == null) && (item.getThumb().length() > 0)) {
      owner.queueBitmap(item);
    }
    return cell;
  }

  @Override
  public int getViewTypeCount()
  {
    // Room for 14 types, that is layouts 0 to 6 times two parities.
    return 14;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public boolean isEnabled(int position)
  {
    return UCell.isEnabledLayout(owner.items.get(position).getLayout());
  }
}
