/*
 * Fetches JSON off the main thread, then posts this same task to the handler so that its second
 * run, on the main thread, passes the parsed object to the callback.
 */
package mobi.jalvato.android.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import mobi.jalvato.android.core.UniversoManager;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JsonTask extends Task {
	private final JsonCallback callback;
	private final String cacheKey;
	private final String url;
	private final int flags;
	private List<NameValuePair> params;
	private JSONObject json = null;

	public JsonTask(int taskId, String url, String cacheKey, int flags, JsonCallback callback, Handler handler, List<NameValuePair> params) {
		super(taskId, handler);
		this.url = url;
		this.cacheKey = cacheKey;
		this.flags = flags;
		this.callback = callback;
		this.params = params;
	}

	public byte[] request(String url, List<NameValuePair> form) {
		return form != null ? ImageLoader.postForm(url, form) : ImageLoader.download(url);
	}

	@Override
	public void run() {
		if (Looper.myLooper() == Looper.getMainLooper())
			callback.onJsonLoaded(requestId, json);
		else {
			// With no callback the response is dropped and nothing is posted back.
			if (callback == null)
				request(url, params);
			else {
				byte[] data;
				// Bit 2 skips the disk cache; otherwise bit 1 uses the cached copy only if the
				// download fails.
				if ((flags & 2) != 0)
					data = request(url, params);
				else
					data = UniversoManager.peekInstance().fetchBytes(url, cacheKey, 0, (flags & 1) != 0);
				if (data != null) try {
					// An empty body, such as a 204, becomes an empty object.
					json = data.length < 1 ? new JSONObject() : new JSONObject(new String(data, "UTF-8"));
				} catch (Exception e) {
					json = null;
				}
				handler.post(this);
			}
		}
	}
}
