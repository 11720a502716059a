/*
 * Receives a parsed JSON result by request id; json may be null.
 */
package mobi.jalvato.android.cache;

import org.json.JSONObject;

public interface JsonCallback {
	void onJsonLoaded(int requestId, JSONObject json);
}
