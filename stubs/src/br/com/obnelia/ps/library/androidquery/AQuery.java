/*
 * Stand-in for the android-query library embedded in the payment library
 * (br.com.obnelia.ps.library.androidquery), which is not part of the source tree. Written from
 * the payment library's calls; it covers only the members the library uses.
 */
package br.com.obnelia.ps.library.androidquery;

import android.app.Dialog;
import android.content.Context;

import br.com.obnelia.ps.library.androidquery.callback.AjaxCallback;
import br.com.obnelia.ps.library.androidquery.callback.Transformer;

import org.json.JSONObject;

/**
 * Starts HTTP requests described by {@link AjaxCallback}s.
 * <p>
 * The transformer given to {@link #transformer} is used by every later request whose callback has
 * none of its own. The dialog given to {@link #progress} is shown during the next asynchronous
 * request (ajax or post) only.
 */
public class AQuery {

    private volatile Transformer transformer;
    private volatile Dialog progress;

    /**
     * @param context the caller's context; this stand-in needs nothing from it.
     */
    public AQuery(Context context) {
    }

    public AQuery transformer(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    public AQuery progress(Dialog dialog) {
        this.progress = dialog;
        return this;
    }

    /**
     * Starts an asynchronous GET of the URL; the outcome reaches the callback on the main thread.
     */
    public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> callback) {
        prepare(callback).url(url).type(type);
        callback.async(takeProgress());
        return this;
    }

    /**
     * Starts an asynchronous POST of the JSON object with the given content type; the outcome
     * reaches the callback on the main thread, and the callback's block() waits for it.
     */
    public <K> AQuery post(String url, JSONObject params, String contentType, Class<K> type, AjaxCallback<K> callback) {
        prepare(callback).url(url).type(type);
        callback.body(params.toString(), contentType);
        callback.async(takeProgress());
        return this;
    }

    /**
     * Runs the callback's request (its URL and type) on the calling thread and returns when the
     * outcome has been delivered.
     */
    public <K> AQuery sync(AjaxCallback<K> callback) {
        prepare(callback);
        callback.sync();
        return this;
    }

    private <K> AjaxCallback<K> prepare(AjaxCallback<K> callback) {
        final Transformer current = transformer;
        if (callback.getTransformer() == null && current != null) {
            callback.transformer(current);
        }
        return callback;
    }

    private Dialog takeProgress() {
        final Dialog dialog = progress;
        progress = null;
        return dialog;
    }
}
