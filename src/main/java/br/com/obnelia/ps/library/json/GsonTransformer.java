/*
 * Decodes a response body as JSON into the requested class with Gson, first turning the raw bytes
 * into text using the named charset.
 */
package br.com.obnelia.ps.library.json;

import br.com.obnelia.ps.library.androidquery.callback.AjaxStatus;
import br.com.obnelia.ps.library.androidquery.callback.Transformer;

import com.google.gson.Gson;

import java.nio.charset.Charset;

public class GsonTransformer implements Transformer {

    @Override
    public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {

        Gson gson = new Gson();

        // An unknown or unsupported encoding name makes Charset.forName throw before any parsing
        // starts.
        return gson.fromJson(new String(data, Charset.forName(encoding)), type);
    }
}
