/*
 * Pages through a JSON feed for one page, collecting FeedItems and the feed's last-page, refresh
 * and posting flags. loadNextPage posts request 0 for the next page number. onDataLoaded appends
 * the results, undoes the page increment on failure, and tells both attached fragments whether
 * anything arrived. postComment sends request 1, and addCell inserts a new item at the front. The
 * first page is requested from the constructor.
 */
package mobi.jalvato.android.list;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UniversoManager;

import org.json.JSONObject;

public class ListController extends ContentBase {

  private int pageNumber = 0;

  protected final ArrayList<FeedItem> items = new ArrayList<FeedItem>();

  protected final ArrayList<FeedItem> extraCells;

  private boolean lastPage = false;

  private boolean refreshable = false;

  private boolean postable = false;

  private boolean failed = false;

  public ListController(final AppPage section, ArrayList<FeedItem> extraCells) {
    super(section);

    this.extraCells = extraCells;

    // A subclass override of appendParams therefore runs before the subclass's own fields are
    // initialised.
    loadNextPage();
  }

  protected void collectUrls(HashSet<String> accu) {}

  /**
   * Empty thumb or image strings are skipped, and the set drops duplicate URLs.
   */
  protected void addUrls(HashSet<String> accu, int thumbWidth, int thumbHeight, int thumbRatio,
      int imageWidth, int imageHeight, int imageRatio) {

    for (FeedItem cell : items) {
      if (cell.getThumb().length() > 0) {
        accu.add(ImageLoader.buildImageUrl(cell.getThumb(), thumbWidth, thumbHeight, thumbRatio));
      }
      if (cell.getImage().length() > 0) {
        accu.add(ImageLoader.buildImageUrl(cell.getImage(), imageWidth, imageHeight, imageRatio));
      }
    }
  }

  public void addCell(final FeedItem item) {
    page.setLevel(0);

    // Removes the final item only while more pages remain; with an empty list the index is -1 and
    // remove throws.
    if (!lastPage) {
      items.remove(items.size() - 1);
    }

    FeedItem.prepend(items, extraCells, item);
  }

  public void appendParams(StringBuilder urlBuilder) {}

  public boolean loadNextPage() {
    if (!lastPage) {
      pageNumber += 1;

      StringBuilder urlBuilder = page.buildUrl(null);
      urlBuilder.append("&page=").append(pageNumber);
      appendParams(urlBuilder);
      final int isNew;
      // Flag 1 marks a page beyond the highest level reached. For example, level 0 and page 1
      // raises the level to 1 and sends 1; asking for page 1 again sends 0 unless addCell has
      // reset the level.
      if (page.getLevel() < pageNumber) {
        page.setLevel(pageNumber);
        isNew = 1;
      } else {
        isNew = 0;
      }
      UniversoManager.peekInstance().postRequest(0, urlBuilder.toString(), page.getLevelKey(pageNumber), isNew, this);
    }
    // True when a request was posted.
    return !lastPage;
  }

  public void postComment(final String user, final String text) {
    StringBuilder urlBuilder = page.buildUrl("post");
    urlBuilder.append("&user=").append(Uri.encode(user));
    urlBuilder.append("&content=").append(Uri.encode(text));
    UniversoManager.peekInstance().postRequest(1,
        urlBuilder.toString(), null, 2, this);
  }

  @Override
  public void onDataLoaded(int requestId, JSONObject result) {
    boolean noData = true;
    switch (requestId) {
      case 0:
        int previousCount = items.size();
        failed = result == null;
        if (result == null) {
          // Rolls back the increment, so the next loadNextPage asks for the same page again.
          pageNumber--;
        } else {
          FeedItem.appendItems(items, extraCells, result);
          lastPage = FeedItem.isLastPage(result);
          refreshable = FeedItem.isRefreshable(result);
          postable = FeedItem.isPostable(result);
        }
        noData = items.size() == previousCount;
        // Only the first batch into an empty list collects image URLs, and only into a pending set
        // the manager provides.
        if (previousCount < 1 && !noData) {
          final HashSet<String> accu = UniversoManager.peekInstance().getPendingSet();
          if (accu != null) {
            collectUrls(accu);
            noData = false;
          }
        }

        break;
      case 1:
        noData = result == null;
        break;
    }

    // The request id also serves as the fragment's flag index.
    deliverFlag(getPrimaryFragment(), requestId, noData);
    deliverFlag(getSecondaryFragment(), requestId, noData);
  }

  public boolean handleBack(UMainActivity activity) {
    return false;
  }

  public ArrayList<FeedItem> getItems() {
    return items;
  }

  public ArrayList<FeedItem> getExtraCells() {
    return extraCells;
  }

  public boolean isLastPage() {
    return lastPage;
  }

  public boolean hasError() {
    return failed;
  }

  public boolean canRefresh() {
    return refreshable;
  }

  public boolean canCompose() {
    return postable;
  }
}
