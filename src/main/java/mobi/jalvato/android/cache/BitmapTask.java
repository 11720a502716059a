/*
 * Loads a scaled bitmap off the main thread, then posts this same task to the handler so that its
 * second run, on the main thread, passes the stored bitmap to the callback.
 */
package mobi.jalvato.android.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * A loader for image data using the {@code image.php} proxy
 */
public class BitmapTask extends Task {
	private final BitmapCallback callback;
	private final String url;
	private final int width;
	private final int height;
	private final int flags;
	private final int index;
	private Bitmap bitmap = null;

	public BitmapTask(int taskId, int index, String url, int width, int height, int flags, BitmapCallback callback, Handler handler) {
		super(taskId, handler);
		this.index = index;
		this.url = url;
		this.width = width;
		this.height = height;
		this.flags = flags;
		this.callback = callback;
	}

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper())
			callback.onBitmapLoaded(requestId, index, bitmap);
		else {
			// Null when the image cannot be fetched or fails to decode.
			bitmap = ImageLoader.decodeScaled(url, width, height, flags);
			handler.post(this);
		}
	}
}
