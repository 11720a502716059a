/*
 * Loads one page's map data, an address, a description and an image URL, through UniversoManager
 * and reports the result to the primary fragment. The constructor requests index 0 at a square
 * imageWidth; data for index 0 only adds the image URL to the manager's pending set, while data
 * for index 1 requests the image itself.
 */
package mobi.jalvato.android.moblet.map;

import java.util.HashSet;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ContentBase;

import org.json.JSONObject;

/**
 * Manager of a ProgressFragment MapFragment.
 */
public class MapItem extends ContentBase
{
  private String address = "";
  private String description = "";
  private String imageUrl = "";

  public MapItem(final AppPage page)
  {
    super(page);

    int size = UCell.imageWidth();
    loadMap(0, size, size);
  }

  public static MapItem getById(final int idx)
  {
    return (MapItem)findById(idx);
  }

  void loadMap(final int index, final int width, final int height)
  {
    // Appends the requested size, a fixed zoom of 17 and the screen density to the page's URL.
    StringBuilder query = page.buildUrl(null);
    query.append("&width=").append(width);
    query.append("&height=").append(height);
    query.append("&zoom=17&density=").append(UCell.density());

    // The key packs width above height: 300 by 200 gives 300 << 16 | 200 = 19661000; shift binds
    // tighter than OR.
    UniversoManager.peekInstance().postRequest(index, query.toString(),
        page.getLevelKey(width << 16 | height), 0, this);
  }

  @Override // From ContentBase
  public void open(final UMainActivity activity)
  {
    MapFragment frag = new MapFragment().setMap(this);
    showFragment(activity, frag, page.getLockState());
  }

  @Override // From ContentBase
  public void onDataLoaded(final int index, final JSONObject json)
  {
    // Reset first, so a null or map-less response leaves empty strings and is reported as empty.
    address = "";
    description = "";
    imageUrl = "";

    if (json != null)
    {
      JSONObject jsonMap = json.optJSONObject("map");

      if (jsonMap != null)
      {
        address = jsonMap.optString("address");
        description = jsonMap.optString("description");
        imageUrl = jsonMap.optString("imageUrl");
      }
    }

    // Empty means no image URL, even when an address is present.
    boolean empty = imageUrl.length() < 1;
    if (!empty)
    {
      if (index == 1) {
        requestImage(0, imageUrl, 0, 0, 0);
      } else {
        HashSet<String> pending = UniversoManager.peekInstance().getPendingSet();
        if (pending != null) {
          pending.add(imageUrl);
        }
      }
    }
    // A flag is delivered for every response, empty or not.
    deliverFlag(getPrimaryFragment(), index, empty);
  }

  String getAddress()
  {
    return address;
  }

  String getDescription()
  {
    return description;
  }

  boolean hasImage()
  {
    return imageUrl.length() >= 1;
  }
}
