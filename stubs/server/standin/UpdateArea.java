/*
 * Part of the stand-in for the app's own backend (see StandInServer): app updates.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The update area:
 * <ul>
 * <li>{@code /apk}: the app's update package, stubs/data/apk/app.apk, sent in {@link #PIECES} pieces
 *     {@link #PAUSE_MS} ms apart, as a slow network would, so that the app shows its progress.</li>
 * <li>{@code /moblets/…&version=<n>…} and {@code /moblets/post…}: when n, the major version of the
 *     definition the app runs on, is below the current definition's majorVersion, the answer is
 *     {@code {"outdated":true}}; otherwise the request goes on to the other areas.</li>
 * </ul>
 */
final class UpdateArea implements Area {
    static final int PIECES = 8;
    static final int PAUSE_MS = 300;

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.path.equals("/apk")) {
            sendApk(request);
            return true;
        }
        if (request.path.startsWith("/moblets/")) {
            JSONObject info = StandInServer.appDef().optJSONObject("info");
            int current = info == null ? 0 : info.optInt("majorVersion");
            if (request.intParam("version", current) < current) {
                if (StandInServer.checkAppId(request)) {
                    request.sendJson("{\"outdated\":true}");
                }
                return true;
            }
        }
        return false;
    }

    private static void sendApk(Request request) throws IOException {
        File file = StandInServer.dataFile("apk/app.apk");
        if (!file.isFile()) {
            request.notFound("no update package (stubs/data/apk/app.apk)");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        request.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        request.exchange.sendResponseHeaders(200, data.length);
        OutputStream out = request.exchange.getResponseBody();
        try {
            int piece = (data.length + PIECES - 1) / PIECES;
            for (int from = 0; from < data.length; from += piece) {
                if (from > 0) {
                    Thread.sleep(PAUSE_MS);
                }
                out.write(data, from, Math.min(piece, data.length - from));
                out.flush();
            }
            out.close();
        } catch (IOException e) {
            // the app stopped the download
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
