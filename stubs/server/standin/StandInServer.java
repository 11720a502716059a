/*
 * Stand-in for the app's own backend (app definition, media API, metrics, push registration, the
 * moblet proxies, feeds, shop, subscription and payment gateway), which is not served here:
 * a small HTTP server on 127.0.0.1:47130 inside the test JVM. It answers from the current app
 * definition (the bundled src/main/assets/appDef.json.0 unless a test sets another) and the data
 * files under stubs/data, and keeps what the app sends so that tests can read it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server. {@link #start()} once per JVM (idempotent), {@link #stop()} for "server down".
 *
 * <p>Robolectric loads a separate copy of this class into each sandbox, so the test API below talks
 * to the running server over its control paths ({@code /_standin/...}) rather than through fields:
 * whichever copy started the server owns its state, and every copy sees the same.
 */
public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 47130;
    /** The server's base URL, ending in '/'. */
    public static final String BASE = "http://" + HOST + ":" + PORT + "/";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CONTROL = "/_standin/";
    /** Header of the server's own requests to itself (image.php fetching an image), left out of the log. */
    static final String INTERNAL = "X-Standin-Internal";

    /**
     * The areas of the backend, asked in this order; the first that takes a request answers it, and a
     * request no area takes gets 404.
     */
    private static Area[] areas() {
        return new Area[] {
                new UpdateArea(),
                new AppHandler(),
                new FeedArea(),
                new MapFrameArea(),
                new SdpArea(),
                new ShopArea(),
                new VideoArea(),
                new GatewayArea(),
        };
    }

    // State of the running server, held by the copy of this class that started it.
    private static HttpServer server;
    private static Area[] running;
    private static ExecutorService executor;
    private static volatile byte[] appDefOverride;
    private static final Map<String, List<Map<String, String>>> received =
            new ConcurrentHashMap<String, List<Map<String, String>>>();
    private static final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer() {
    }

    // ---------------------------------------------------------------------------------------------
    // Test API (from any Robolectric sandbox)

    /** Starts the server unless it runs already in this JVM. */
    public static synchronized void start() {
        if (server != null || isRunning()) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final Area[] areas = running = areas();
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
        } catch (BindException e) {
            if (isRunning()) {
                return; // another sandbox's copy started it meanwhile
            }
            throw new IllegalStateException("port " + PORT + " is taken by something else than the stand-in", e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count = 0;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        s.setExecutor(executor);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                dispatch(exchange, areas);
            }
        });
        s.start();
        server = s;
    }

    /** Stops the server (whichever sandbox started it); afterwards connections are refused. */
    public static synchronized void stop() {
        if (server != null) {
            stopOwned();
        } else if (isRunning()) {
            control("POST", "stop", null);
            long until = System.currentTimeMillis() + 5000;
            while (isRunning()) {
                if (System.currentTimeMillis() > until) {
                    throw new IllegalStateException("the stand-in server did not stop");
                }
                sleep(20);
            }
        }
    }

    /** True when the stand-in server answers on its port. */
    public static boolean isRunning() {
        try {
            HttpURLConnection c = open("GET", CONTROL + "ping");
            try {
                return c.getResponseCode() == 200
                        && "standin".equals(new String(Request.readAll(c.getInputStream()), UTF_8).trim());
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Makes /appdef answer this definition (JSON text); null goes back to the bundled appDef.json.0. */
    public static void setAppDef(String json) {
        control("POST", "appdef", json == null ? new byte[0] : json.getBytes(UTF_8));
    }

    /** What one path kept, oldest first: each entry holds the request's query and form parameters. */
    public static List<Map<String, String>> received(String kind) {
        String text = control("GET", "received?kind=" + encode(kind), null);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, o.getString(key));
                }
                list.add(map);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad answer from the stand-in: " + text, e);
        }
        return list;
    }

    /** What /metrics received (the events sent to the definition's metrics_url). */
    public static List<Map<String, String>> metrics() {
        return received("metrics");
    }

    /** What /push received (token, platform, app_id posted to the definition's push_url). */
    public static List<Map<String, String>> pushes() {
        return received("push");
    }

    /** Every request the app made, oldest first, as "GET /path?query" (control requests left out). */
    public static List<String> requests() {
        String text = control("GET", "requests", null);
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad answer from the stand-in: " + text, e);
        }
        return list;
    }

    /** Back to the first state: the bundled definition, nothing received, no state kept by the areas. */
    public static void reset() {
        control("POST", "reset", null);
    }

    /** Forgets what was received and the request log. */
    public static void clearReceived() {
        control("POST", "clear", null);
    }

    // ---------------------------------------------------------------------------------------------
    // For the areas (run in the copy that owns the server)

    /** The project directory (Maven's basedir, else the working directory or the nearest parent with stubs/data). */
    static File projectDir() {
        String basedir = System.getProperty("basedir");
        if (basedir != null && new File(basedir, "stubs/data").isDirectory()) {
            return new File(basedir);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/data").isDirectory()) {
                return d;
            }
        }
        return dir;
    }

    /** A file under stubs/data. */
    static File dataFile(String relative) {
        return new File(new File(projectDir(), "stubs/data"), relative);
    }

    /** The current app definition as served by /appdef. */
    static byte[] appDefBytes() throws IOException {
        byte[] override = appDefOverride;
        if (override != null) {
            return override;
        }
        return Files.readAllBytes(new File(projectDir(), "src/main/assets/appDef.json.0").toPath());
    }

    /** The current app definition, parsed. */
    static JSONObject appDef() throws IOException {
        try {
            return new JSONObject(new String(appDefBytes(), UTF_8));
        } catch (JSONException e) {
            throw new IOException("the current app definition is not JSON", e);
        }
    }

    /** The app id of the current definition (info.id). */
    static int appId() throws IOException {
        JSONObject info = appDef().optJSONObject("info");
        return info == null ? -1 : info.optInt("id", -1);
    }

    /** True when the request's app_id is the current definition's; otherwise answers 404 and returns false. */
    static boolean checkAppId(Request request) throws IOException {
        int id = appId();
        if (request.intParam("app_id", Integer.MIN_VALUE) != id) {
            request.notFound("unknown app_id " + request.param("app_id") + " (the app definition's is " + id + ")");
            return false;
        }
        return true;
    }

    /**
     * The moblet of the current definition whose instance id is the given code: the object holding
     * "type" (superClass, proxy) and "instance", from the pages' moblets and the sub-menu entries; or null.
     */
    static JSONObject findMoblet(int code) throws IOException {
        try {
            JSONArray pages = appDef().getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                JSONArray moblets = page.optJSONArray("moblets");
                if (moblets != null) {
                    for (int j = 0; j < moblets.length(); j++) {
                        JSONObject moblet = moblets.getJSONObject(j);
                        if (instanceId(moblet) == code) {
                            return moblet;
                        }
                    }
                }
                JSONObject entry = findEntry(page.optJSONArray("entries"), code);
                if (entry != null) {
                    return entry;
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad app definition", e);
        }
        return null;
    }

    /** The superClass of the moblet with this code ("ulist", "usimple", ...), or null. */
    static String mobletType(int code) throws IOException {
        JSONObject moblet = findMoblet(code);
        JSONObject type = moblet == null ? null : moblet.optJSONObject("type");
        return type == null ? null : type.optString("superClass", null);
    }

    /** Keeps a request's parameters (and a body that is not a form, as "_body") under a kind. */
    static void record(String kind, Request request) {
        Map<String, String> entry = new LinkedHashMap<String, String>(request.params);
        if (!request.form && request.body.length > 0) {
            entry.put("_body", new String(request.body, UTF_8));
        }
        List<Map<String, String>> list = received.get(kind);
        if (list == null) {
            received.putIfAbsent(kind, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
            list = received.get(kind);
        }
        list.add(entry);
    }

    // ---------------------------------------------------------------------------------------------

    private static int instanceId(JSONObject moblet) {
        JSONObject instance = moblet.optJSONObject("instance");
        return instance == null ? Integer.MIN_VALUE : instance.optInt("id", Integer.MIN_VALUE);
    }

    private static JSONObject findEntry(JSONArray entries, int code) throws JSONException {
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (instanceId(entry) == code) {
                return entry;
            }
            JSONObject found = findEntry(entry.optJSONArray("entries"), code);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void dispatch(HttpExchange exchange, Area[] areas) {
        try {
            Request request = new Request(exchange);
            if (request.path.startsWith(CONTROL)) {
                control(request);
                return;
            }
            if (exchange.getRequestHeaders().getFirst(INTERNAL) == null) {
                requestLog.add(request.line());
            }
            for (Area area : areas) {
                if (area.handle(request)) {
                    return;
                }
            }
            request.notFound("not served: " + request.path);
        } catch (Throwable t) {
            System.err.println("stand-in server: " + exchange.getRequestURI());
            t.printStackTrace();
            try {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                byte[] text = trace.toString().getBytes(UTF_8);
                exchange.sendResponseHeaders(500, text.length);
                OutputStream out = exchange.getResponseBody();
                out.write(text);
                out.close();
            } catch (IOException | RuntimeException ignored) {
                // the answer had begun already
            }
        } finally {
            exchange.close();
        }
    }

    private static void control(Request request) throws IOException {
        String what = request.path.substring(CONTROL.length());
        if (what.equals("ping")) {
            request.sendText(200, "standin");
        } else if (what.equals("appdef")) {
            appDefOverride = request.body.length == 0 ? null : request.body;
            request.sendJson("{}");
        } else if (what.equals("received")) {
            List<Map<String, String>> list = received.get(String.valueOf(request.param("kind")));
            JSONArray array = new JSONArray();
            if (list != null) {
                synchronized (list) {
                    for (Map<String, String> entry : list) {
                        array.put(new JSONObject(entry));
                    }
                }
            }
            request.sendJson(array.toString());
        } else if (what.equals("requests")) {
            JSONArray array = new JSONArray();
            synchronized (requestLog) {
                for (String line : requestLog) {
                    array.put(line);
                }
            }
            request.sendJson(array.toString());
        } else if (what.equals("clear")) {
            received.clear();
            requestLog.clear();
            request.sendJson("{}");
        } else if (what.equals("reset")) {
            appDefOverride = null;
            received.clear();
            requestLog.clear();
            for (Area area : running) {
                area.reset();
            }
            request.sendJson("{}");
        } else if (what.equals("stop")) {
            request.sendJson("{}");
            new Thread("standin-stop") {
                @Override
                public void run() {
                    synchronized (StandInServer.class) {
                        if (server != null) {
                            stopOwned();
                        }
                    }
                }
            }.start();
        } else {
            request.notFound("no control " + what);
        }
    }

    private static void stopOwned() {
        HttpServer s = server;
        server = null;
        s.stop(0);
        executor.shutdown();
        executor = null;
    }

    private static String control(String method, String what, byte[] body) {
        try {
            HttpURLConnection c = open(method, CONTROL + what);
            try {
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = c.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int status = c.getResponseCode();
                if (status != 200) {
                    throw new IllegalStateException("stand-in control " + what + " answered " + status);
                }
                return new String(Request.readAll(c.getInputStream()), UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in server is not running (StandInServer.start())", e);
        }
    }

    private static HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + PORT + path).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(method);
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        return c;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
