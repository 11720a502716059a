/*
 * Checks for an app update in two phases on one Task object. Off the main thread, run() fetches
 * the app definition and, unless an update is in progress or a new APK is needed, downloads any
 * missing images and writes the definition, a URL list and the images to files that share a
 * generation suffix. It then posts itself to the handler, and on the main looper it applies or
 * cancels based on updateReady and newDef. The first phase sets these two fields and the second
 * reads them. downloadFile appends to imageUrls and images, which downloadUpdate creates before
 * its first call.
 */
package mobi.jalvato.android.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.cache.Task;

public class UpdateChecker extends Task {
  /**
   * Kept in step with imageUrls: the image at index n came from the nth line of imageUrls.
   */
  private ArrayList<byte[]> images;
  private StringBuilder imageUrls;
  /**
   * Held weakly so the task does not keep the activity alive; get() can return null, which
   * downloadUpdate checks.
   */
  private final WeakReference<UMainActivity> activityRef;
  private boolean updateReady = false;
  private AppDef newDef = null;

  UpdateChecker(UMainActivity activity, Handler handler) {
    super(0, handler);
    this.activityRef = new WeakReference<UMainActivity>(activity);
  }

  private boolean downloadUpdate() {
    boolean result = false;
    UniversoManager manager = UniversoManager.peekInstance();
    if (manager.canCheckForUpdate()) {
      String installerPackage = manager.getInstallerPackage();
      // A null installer is replaced so the query parameter always has a value.
      if (installerPackage == null) {
        installerPackage = "not_available";
      }
      byte[] docData = manager.download(manager.buildAppDefUrl() + "&installer_package_name=" + installerPackage);
      final UMainActivity activity = activityRef.get();
      if (activity != null) {
        // While the activity is updating, only the APK URL is set (null if the download failed)
        // and true is returned with newDef still null, so run() takes its cancel path.
        if (activity.isUpdating()) {
          if (docData == null) {
            manager.setApkUrlFrom(null);
          } else {
            manager.setApkUrlFrom(docData);
          }
          result = true;
        } else if (docData != null) {
          AppDef doc = new AppDefParser(docData).parse();
          // A definition with no slots is ignored and leaves the result false.
          if (doc.getSlotCount() >= 1) {
            // A new APK also yields true with newDef null, the same outcome as the updating case.
            if (manager.needsNewApk(doc)) {
              result = true;
            } else {
              imageUrls = new StringBuilder();
              images = new ArrayList<byte[]>();
              AppPage[] pages = doc.getPages();
              String suffix;
              // Any failed download or write leaves the result false
              do {
                if (!downloadFile(doc.getSplash(), 0, 0)) {
                  break;
                }
                if (!downloadFile(doc.getBackground(), 0, 0)) {
                  break;
                }
                if (!downloadFile(doc.getHeaderImage(), 0, 0)) {
                  break;
                }
                for (AppPage page : pages) {
                  if (!downloadFile(page.getIconUrl(), 112, 112)) {
                    return result;
                  }
                }

                StringBuilder fileName = new StringBuilder();
                // For generation 5 the suffix is ".5", giving files "appDef.json.5", "fileHash.5",
                // "0.5", "1.5" and so on.
                fileName.append('.').append(manager.nextGeneration());
                suffix = fileName.substring(0);
                fileName.setLength(0);
                if (!manager.writeFile(fileName.append("appDef.json").append(suffix).substring(0), docData)) {
                  break;
                }

                fileName.setLength(0);
                // Converted with the platform default charset.
                byte[] hashFile = imageUrls.toString().getBytes();
                if (!manager.writeFile(fileName.append("fileHash").append(suffix).substring(0), hashFile)) {
                  break;
                }
                for (int i = 0; i < images.size(); i++) {
                  fileName.setLength(0);
                  if (!manager.writeFile(fileName.append(i).append(suffix).substring(0), images.get(i))) {
                    return result;
                  }
                }
                // newDef is set only after every file is written, so run() applies only a fully
                // stored definition.
                newDef = doc;
                result = true;
              } while(false);
            }
          }
        }
      }
    }

    return result;
  }

  private boolean downloadFile(String url, int width, int height) {
    boolean result = false;
    UniversoManager manager = UniversoManager.peekInstance();
    // An empty or already stored URL counts as success but adds nothing, so file indexes cover
    // only new downloads.
    if (url.length() < 1 || manager.hasStoredFile(url)) {
      result = true;
    } else {
      byte[] imgData = manager.download(ImageLoader.buildImageUrl(url, width, height, 0));
      if (imgData != null) {
        imageUrls.append(url).append('\n');
        images.add(imgData);
        result = true;
      }
    }
    return result;
  }

  @Override
  public void run() {
    // The same run() serves both phases, and the current looper decides which one runs.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      UniversoManager manager = UniversoManager.peekInstance();
      if (updateReady) {
        final UMainActivity activity = activityRef.get();
        // Ready with no definition means the APK path, so the download is cancelled first.
        if (newDef == null) {
          manager.cancelDownload(activity, true);
        }
        if (activity != null) {
          manager.applyConfig(activity, newDef);
        }
        if (newDef != null) {
          manager.releaseTask();
        }
      } else {
        manager.releaseTask();
      }
    } else {
      try {
        // Reset before each attempt so a failed check cannot leave an earlier definition in place.
        newDef = null;
        updateReady = downloadUpdate();
      } catch (Exception e) {
        newDef = null;
        updateReady = false;
      }
      // Hands the outcome to the handler, whose thread runs the main-looper branch.
      handler.post(this);
    }
  }

}
