/*
 * Stand-in for the android-query library embedded in the payment library
 * (br.com.obnelia.ps.library.androidquery), which is not part of the source tree. Written from
 * the payment library's calls; it covers only the members the library uses.
 */
package br.com.obnelia.ps.library.androidquery.callback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * How an HTTP exchange ended.
 */
public class AjaxStatus {

    /**
     * The code when no HTTP answer was received (connection or I/O failure).
     */
    static final int NETWORK_ERROR = -1;

    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    String error;

    AjaxStatus(int code, String message, Map<String, List<String>> headers) {
        this.code = code;
        this.message = message;
        this.headers = headers != null ? headers : Collections.<String, List<String>>emptyMap();
    }

    /**
     * @return the HTTP status code, or -1 when no answer was received.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the body of an answer whose status is not 2xx, the reason a 2xx body could not be
     * read, or the cause when no answer was received; null after a successful exchange.
     */
    public String getError() {
        return error;
    }

    /**
     * @return the HTTP reason phrase (for example "OK"), or the cause when no answer was received.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the answer's headers by name (the status line is under the null name); empty when no
     * answer was received.
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "AjaxStatus{code=" + code + ", message='" + message + "', error='" + error + "'}";
    }
}
