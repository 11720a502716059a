/*
 * Shows a page's map image with its address and description, driven by a MapItem that loads data
 * and bitmaps and calls back onFlagChanged and onBitmapReady. viewReady confines those callbacks
 * to the span from onActivityCreated to onDestroyView. When the data flag for index 0 arrives,
 * bindMap fills in the text and posts run on the image view, which waits for layout using doubling
 * delays and then asks MapItem for a map sized to the view, or a square at imageWidth when caching
 * is on. Only the first bitmap shown slides in with an animation; later ones simply replace the
 * image.
 */
package mobi.jalvato.android.moblet.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

/**
 * Map viewer screen.
 */
public class MapFragment extends ProgressFragment implements Runnable
{

  private boolean viewReady = false;
  private boolean firstShow = true;
  /**
   * Delay in milliseconds for the layout wait; bindMap resets it to 25 before each new wait.
   */
  private int retryDelay = 2;
  private MapItem mapItem = null;

  private View mapView = null;
  private ImageView mapImage = null;

  //--------------------------------------------------------------------------
  private void bindText(final int resId, final String text)
  {
    UCell.setStyledText((TextView)mapView.findViewById(resId), UniversoManager.peekInstance().getAdUnit(), 1, text);
  }

  //--------------------------------------------------------------------------
  @Override
  public void onBitmapReady(int index, Bitmap map)
  {
    // Bitmaps that arrive after the view is destroyed are dropped.
    if (viewReady)
    {
      if (map == null)
      {
        showMessage(R.string.err_no_data);
      }
      else
      {
        showBitmap(map);
      }
    }
  }

  //--------------------------------------------------------------------------
  private void showBitmap(final Bitmap map)
  {
    setLoading(false);
    mapImage.setImageBitmap(map);
    mapView.setVisibility(View.VISIBLE);

    if (firstShow)
    {
      firstShow = false;

      mapView.startAnimation(AnimationUtils.makeInChildBottomAnimation(getActivity()));
    }
    refresh();
  }

  //--------------------------------------------------------------------------
  private void bindMap()
  {
    // Binds only when there is an address or an image; otherwise no text is set and no image is
    // requested.
    if ((mapItem.getAddress().length() >= 1) || mapItem.hasImage())
    {
      mapView = getView().findViewById(R.id.prime);

      // Formats the address as 1st line.
      UCell.applyCellStyle(mapView, UniversoManager.peekInstance().getAdUnit(), 1, 0);
      bindText(R.id.ucell_title, mapItem.getAddress());

      // Formats the description as 2nd line.
      bindText(R.id.ucell_description, mapItem.getDescription());

      // Loads the image.
      retryDelay = 25;
      mapImage = (ImageView)mapView.findViewById(R.id.ucell_image);
      // Queued rather than run now; if the view is not laid out yet, run sees height 0 and
      // retries.
      mapImage.post(this);
    }
  }

  //--------------------------------------------------------------------------
  MapFragment setMap(final MapItem map)
  {
    // The page index is copied so onActivityCreated can find this MapItem again after recreation.
    pageIndex = map.getPageIndex();
    mapItem = map;
    map.attach(this);

    return this;
  }

  //--------------------------------------------------------------------------
  @Override
  public void onActionItemSelected(final int menuId)
  {
    if (menuId == R.id.ab_share)
    {
      if ((mapItem != null) && (mapItem.getAddress().length() > 0))
      {
        getMainActivity().shareText(mapItem.getDescription(), mapItem.getAddress());
      }
    }
  }

  @Override
  public void onFlagChanged(int index, boolean empty)
  {
    if (viewReady)
    {
      if (!empty)
      {
        if (index == 0) {
          bindMap();
        }
      }
      else
      {
        showMessage(R.string.err_no_data);
      }
    }
  }

  @Override
  public int getMenuId()
  {
    // Menu id 4 when sharing is enabled, otherwise 0.
    return UniversoManager.peekInstance().isSharingEnabled() ? 4 : 0;
  }

  //--------------------------------------------------------------------------
  @Override // From Fragment
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    viewReady = true;
    // After recreation mapItem is null and is looked up by the saved page index.
    if (mapItem == null)
    {
      setMap(MapItem.getById(pageIndex));
    }
    mapItem.attach(getMainActivity());
    bindMap();
  }

  @Override // From Fragment
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    underConstructionRes = 0;
    bodyLayout = R.layout.umap_body;
  }

  @Override // From Fragment
  public void onDestroyView()
  {
    // Cleared before the views are dropped, so late callbacks and queued runs stop at the
    // viewReady check.
    viewReady = false;
    mapView = null;
    mapImage = null;

    super.onDestroyView();
  }

  @Override // From Runnable
  public void run()
  {
    if (viewReady)
    {
      int height = mapImage.getHeight();

      if (height > 0)
      {
        // Skips the request when an image is already shown.
        if (mapImage.getDrawable() == null)
        {
          int width = mapImage.getWidth();

          if (UniversoManager.peekInstance().isCacheEnabled())
          {
            // With caching on, the square imageWidth size matches the request in MapItem's
            // constructor, so both build the same level key.
            width = height = UCell.imageWidth();
          }
          mapItem.loadMap(1, width, height);
        }
      }
      else if (retryDelay <= 1600)
      {
        // From 25 the waits run 50, 100, 200, 400, 800, 1600, 3200 ms; after the 3200 ms wait the
        // check fails and retries stop, about 6.35 s in all.
        retryDelay *= 2;
        mapImage.postDelayed(this, retryDelay);
      }
    }
  }
}
