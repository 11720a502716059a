/*
 * Stand-in for the android-query library embedded in the payment library
 * (br.com.obnelia.ps.library.androidquery), which is not part of the source tree. Written from
 * the payment library's calls; it covers only the members the library uses.
 */
package br.com.obnelia.ps.library.androidquery.callback;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import br.com.obnelia.ps.library.androidquery.util.AQUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * One HTTP request (URL, headers, optional body, the type and transformer for the answer) and
 * its outcome. Subclasses override {@link #callback} to receive the outcome.
 * <p>
 * A request runs over HttpURLConnection. An asynchronous request (started by AQuery's ajax or
 * post) runs on a background thread and delivers its outcome to {@link #callback} on the main
 * thread, or, once a thread waits in {@link #block}, on the request's own thread before that wait
 * ends. A synchronous request (AQuery's sync) runs and delivers on the calling thread.
 * <p>
 * The result is the transformed body of a 2xx answer. Any other answer, a failed connection or a
 * body that cannot be transformed gives a null result; the status tells why.
 */
public class AjaxCallback<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "AQuery");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile SSLSocketFactory sslSocketFactory;

    private String url;
    private Class<T> type;
    private Transformer transformer;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body;
    private String contentType;

    private T result;
    private AjaxStatus status;
    private boolean blocked;
    private boolean delivered;

    public AjaxCallback() {
    }

    /**
     * Sets the socket factory used for every later HTTPS connection.
     */
    public static void setSSF(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public AjaxCallback<T> url(String url) {
        this.url = url;
        return this;
    }

    public AjaxCallback<T> type(Class<T> type) {
        this.type = type;
        return this;
    }

    public AjaxCallback<T> transformer(Transformer transformer) {
        this.transformer = transformer;
        return this;
    }

    /**
     * Adds a request header; a later value for the same name replaces the earlier one.
     */
    public AjaxCallback<T> header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * @return the transformed answer, or null while the exchange runs or when it failed.
     */
    public synchronized T getResult() {
        return result;
    }

    /**
     * Receives the outcome of the request. Does nothing here.
     *
     * @param url the requested URL.
     * @param object the result, null when the exchange failed.
     * @param status how the exchange ended.
     */
    public void callback(String url, T object, AjaxStatus status) {
    }

    /**
     * Waits until the outcome has been delivered to {@link #callback} (or the thread is
     * interrupted); a delivery that has not yet started then takes place on the request's thread.
     */
    public void block() {
        synchronized (this) {
            blocked = true;
            while (!delivered) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Makes the request a POST of the given body with the given content type. Used by AQuery.
     */
    public AjaxCallback<T> body(String body, String contentType) {
        try {
            this.body = body.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        this.contentType = contentType;
        return this;
    }

    /**
     * Returns the transformer set on this request, or null. Used by AQuery.
     */
    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * Runs the request on the calling thread and then delivers the outcome on it. Used by AQuery.
     */
    public void sync() {
        exchange();
        deliver();
    }

    private void deliver() {
        callback(url, getResult(), status);
        synchronized (this) {
            delivered = true;
            notifyAll();
        }
    }

    /**
     * Runs the request on a background thread and delivers the outcome on the main thread. The
     * progress dialog, when given, is shown now and dismissed before the delivery. Used by AQuery.
     */
    public void async(final Dialog progress) {
        if (progress != null) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!progress.isShowing()) {
                        progress.show();
                    }
                }
            });
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                exchange();
                final Runnable delivery = new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        deliver();
                    }
                };
                final boolean waited;
                synchronized (AjaxCallback.this) {
                    waited = blocked;
                }
                if (waited) {
                    delivery.run();
                } else {
                    onMainThread(delivery);
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private void exchange() {
        final String method = body != null ? "POST" : "GET";
        AjaxStatus outcome;
        T value = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final SSLSocketFactory factory = sslSocketFactory;
            if (factory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new LayeredSocketFactory(factory));
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            final int code = connection.getResponseCode();
            final boolean success = code >= 200 && code < 300;
            final byte[] data = readAll(success ? connection.getInputStream() : connection.getErrorStream());
            final String encoding = charset(connection.getContentType());
            outcome = new AjaxStatus(code, connection.getResponseMessage(), connection.getHeaderFields());
            if (success) {
                try {
                    value = transform(data, encoding, outcome);
                } catch (RuntimeException e) {
                    outcome.error = e.toString();
                }
            } else {
                outcome.error = new String(data, encoding);
            }
        } catch (Exception e) {
            // I/O failures, and any other failure, end the exchange without an answer, so that
            // block() always returns
            outcome = new AjaxStatus(AjaxStatus.NETWORK_ERROR, e.toString(), null);
            outcome.error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // the query is left out of the log: it carries session tokens
        AQUtility.debug(method + " " + String.valueOf(url).split("\\?", 2)[0] + " -> " + outcome);
        synchronized (this) {
            result = value;
            status = outcome;
        }
    }

    @SuppressWarnings("unchecked")
    private T transform(byte[] data, String encoding, AjaxStatus outcome) throws IOException {
        if (transformer != null) {
            return transformer.transform(url, type, encoding, data, outcome);
        }
        if (type == byte[].class) {
            return (T) data;
        }
        if (type == String.class) {
            return (T) new String(data, encoding);
        }
        return null;
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                final String trimmed = part.trim();
                if (trimmed.regionMatches(true, 0, "charset=", 0, 8)) {
                    return trimmed.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }

    /**
     * Lets HttpsURLConnection open its TLS sockets through the factory given to setSSF: each plain
     * socket is layered with that factory's createSocket(Socket, host, port, autoClose).
     */
    private static final class LayeredSocketFactory extends javax.net.ssl.SSLSocketFactory {

        private final SSLSocketFactory factory;

        LayeredSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return createSocket(new Socket(host, port), host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(new Socket(host, port, localHost, localPort), host, port, true);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(new Socket(host, port), host.getHostName(), port, true);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(new Socket(address, port, localAddress, localPort), address.getHostName(), port, true);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return HttpsURLConnection.getDefaultSSLSocketFactory().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites();
        }
    }
}
