/*
 * Loads the feed items of one checkout page through ListController, adding HTML and image-width
 * parameters to the query, and opens the screens built on them: the item list, a media detail for
 * one item, and a checkout for one section. When collecting URLs to prefetch, it also parses every
 * non-empty HTML description with itself as Html.ImageGetter, so each inline image source is added
 * to the pending set. Instances are found by page index through ContentBase.findById.
 */
package mobi.jalvato.android.checkout;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ContentBase;
import mobi.jalvato.android.list.ListController;

/**
 * Memory cached "moblet Beans".
 */
public class ItemLoader extends ListController implements Html.ImageGetter
{
  /**
   * The page code with every "moblets/" removed.
   */
  public final String baseUrl;

  private CheckoutFragment checkoutFragment;
  //--------------------------------------------------------------------------
  // Collects image sources while HTML descriptions are parsed.
  private HashSet<String> pendingImages = null;

  public ItemLoader(final AppPage page)
  {
    super(page, new ArrayList<FeedItem>());
    baseUrl = page.getCode().replace("moblets/", "");
  }

  public static ItemLoader getById(final int idx)
  {
    return (ItemLoader)ContentBase.findById(idx);
  }

  @Override //From ListController
  public void appendParams(final StringBuilder query)
  {
    query.append("&html=true");
    boolean ready = UniversoManager.peekInstance().isCacheEnabled();
    // Requests imageWidth images when caching is enabled, otherwise altImageWidth.
    query.append("&img_width=").append(ready ? UCell.imageWidth() : UCell.altImageWidth());
  }

  @Override //From ListController
  protected void collectUrls(final HashSet<String> pending)
  {
    // Queues the item images, then collects the images referenced in HTML descriptions.
    int size = UCell.imageWidth();
    // Thumbnails use the thumb size with factor 2, the same values ItemAdapter and
    // ItemListFragment use, and full images a square of imageWidth with factor 1.
    addUrls(pending, UCell.thumbWidth(), UCell.thumbHeight(), 2, size, size, 1);

    pendingImages = pending;
    for (FeedItem item : items)
    {
      if (item.getDescriptionHtml().length() > 0)
      {
        // The parsed text is discarded; only the getDrawable calls made during parsing matter.
        Html.fromHtml(item.getDescriptionHtml(), this, null);
      }
    }
    pendingImages = null;
  }

  @Override //From ContentBase
  public void open(final UMainActivity activity)
  {
    ItemListFragment frag = new ItemListFragment().attach(this);
    showFragment(activity, frag, page.getLockState());
  }

  void startItem(final UMainActivity activity, int pos, int lock)
  {
    // The detail opens at the item's section index, not at pos.
    MediaDetailFragment frag = new MediaDetailFragment().attach(this, items.get(pos).getSectionIndex());
    showFragment(activity, frag, lock);
  }

  void startSection(final UMainActivity activity, final int index, int lock, final Product checkout, int step)
  {

    // Kept in a field, replaced by each call.
    checkoutFragment = new CheckoutFragment(this, items.get(index), index, checkout, step);
    showFragment(activity, checkoutFragment, lock);
  }

  @Override
  public boolean reload(final UMainActivity activity)
  {
    // Reload builds a new loader for the same page and opens its list instead of refreshing this
    // instance.
    ItemLoader fork = new ItemLoader(page);
    fork.open(activity);
    return true;
  }

  void openFirst(final UMainActivity activity)
  {
    // Sets bit 4 on the page's lock state, for example 1 becomes 5, then opens item 0.
    int lock = page.getLockState() | 4;
    startItem(activity, 0, lock);
  }

  // ImageGetter implementation
  @Override //From ImageGetter
  public Drawable getDrawable(String src)
  {
    // Only records the source; returning null gives the parser no image.
    pendingImages.add(src);
    return null;
  }
}
