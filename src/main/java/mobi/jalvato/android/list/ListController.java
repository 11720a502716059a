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

  private int page = 0;

  protected final ArrayList<FeedItem> cells = new ArrayList<FeedItem>();

  protected final ArrayList<FeedItem> extraCells;

  private boolean lastPage = false;

  private boolean hasNewer = false;

  private boolean hasOlder = false;

  public ListController(final AppPage section, ArrayList<FeedItem> extraCells) {
    super(section);

    this.extraCells = extraCells;

    loadNextPage();
  }

  protected void collectKeys(HashSet<String> accu) {}

  protected void collectUrls(HashSet<String> accu, int w1, int h1, int ratio1, int w2, int h2,
      int ratio2) {

    for (FeedItem cell : cells) {
      if (cell.getThumb().length() > 0) {
        accu.add(ImageLoader.buildImageUrl(cell.getThumb(), w1, h1, ratio1));
      }
      if (cell.getImage().length() > 0) {
        accu.add(ImageLoader.buildImageUrl(cell.getImage(), w2, h2, ratio2));
      }
    }
  }

  public void addCell(final FeedItem item) {
    loader.setLevel(0);

    if (!lastPage) {
      cells.remove(cells.size() - 1);
    }

    FeedItem.prepend(cells, extraCells, item);
  }

  public void appendParams(StringBuilder urlBuilder) {}

  public boolean loadNextPage() {
    if (!lastPage) {
      page += 1;

      StringBuilder urlBuilder = loader.buildUrl(null);
      urlBuilder.append("&page=").append(page);
      appendParams(urlBuilder);
      int code = 0;
      final int isNew;
      if (loader.getLevel() < page) {
        loader.setLevel(page);
        isNew = 1;
      } else {
        isNew = 0;
      }
      UniversoManager.peekInstance().postRequest(code, urlBuilder.toString(), loader.getLevelKey(page), isNew, this);
    }
    return !lastPage;
  }

  public void postComment(final String user, final String text) {
    StringBuilder urlBuilder = loader.buildUrl("post");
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
        int level = cells.size();
        if (result == null) {
          page--;
        } else {
          FeedItem.appendItems(cells, extraCells, result);
          lastPage = FeedItem.isLastPage(result);
          hasNewer = FeedItem.isRefreshable(result);
          hasOlder = FeedItem.isPostable(result);
        }
        noData = cells.size() == level;
        final boolean mayFallback = level < 1 && !noData;
        if (mayFallback) {
          final HashSet<String> accu = UniversoManager.peekInstance().getPendingSet();
          if (accu != null) {
            collectKeys(accu);
            noData = false;
          }
        }

        break;
      case 1:
        noData = result == null;
        break;
    }

    deliverFlag(getPrimaryFragment(), requestId, noData);
    deliverFlag(getSecondaryFragment(), requestId, noData);
  }

  public boolean handleBack(UMainActivity activity) {
    return false;
  }

  public ArrayList<FeedItem> getCells() {
    return cells;
  }

  public ArrayList<FeedItem> getExtraCells() {
    return extraCells;
  }

  public boolean isLastPage() {
    return lastPage;
  }

  public boolean hasOlderPages() {
    return hasNewer;
  }

  public boolean hasNewerPages() {
    return hasOlder;
  }
}
