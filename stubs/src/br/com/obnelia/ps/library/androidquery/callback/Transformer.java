/*
 * Stand-in for the android-query library embedded in the payment library
 * (br.com.obnelia.ps.library.androidquery), which is not part of the source tree. Written from
 * the payment library's calls; it covers only the members the library uses.
 */
package br.com.obnelia.ps.library.androidquery.callback;

/**
 * Turns the body of a successful answer into the object type a request asks for.
 */
public interface Transformer {

    /**
     * @param url the requested URL.
     * @param type the type to return.
     * @param encoding the answer's charset, "UTF-8" when the answer does not name one.
     * @param data the answer's body.
     * @param status the answer's status.
     * @return the object read from the body.
     */
    <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status);
}
