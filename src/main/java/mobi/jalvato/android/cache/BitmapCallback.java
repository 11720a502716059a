package mobi.jalvato.android.cache;

import android.graphics.Bitmap;

/**
 * Asynchronous load callback
 */
public interface BitmapCallback {
	/**
	 * Called when a bitmap has been loaded
	 *
	 * @param taskId Unique task Id
	 * @param index Optional index
	 * @param bitmap Loaded bitmap or null
	 */
	void onBitmapLoaded(int taskId, int index, Bitmap bitmap);
}
