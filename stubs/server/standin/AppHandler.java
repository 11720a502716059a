/*
 * Part of the stand-in for the app's own backend (see StandInServer): what start-up asks for.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The app area:
 * <ul>
 * <li>{@code /appdef?app_id=…&installer_package_name=…}: the current app definition.</li>
 * <li>{@code /files/<name>}: the images and media under stubs/data/files.</li>
 * <li>{@code /media/image.php?…}: scaled images (see {@link Images}).</li>
 * <li>{@code /metrics}, {@code /push}: kept (query and form parameters) for the tests, answered {@code {}}.</li>
 * <li>{@code /moblets/?app_id=…&moblet_code=<id>&…} for a "usimple" moblet of the definition: its banner
 *     answer, from stubs/data/simple/&lt;id&gt;.json. Other moblet codes belong to other areas.</li>
 * </ul>
 */
final class AppHandler implements Area {
    @Override
    public boolean handle(Request request) throws IOException {
        String path = request.path;
        if (path.equals("/appdef")) {
            if (StandInServer.checkAppId(request)) {
                request.send(200, "application/json; charset=utf-8", StandInServer.appDefBytes());
            }
            return true;
        }
        if (path.startsWith("/files/")) {
            sendFile(request, path.substring("/files/".length()));
            return true;
        }
        if (path.equals("/media/image.php")) {
            Images.answer(request);
            return true;
        }
        if (path.equals("/metrics")) {
            StandInServer.record("metrics", request);
            request.sendJson("{}");
            return true;
        }
        if (path.equals("/push")) {
            StandInServer.record("push", request);
            request.sendJson("{}");
            return true;
        }
        if (path.equals("/moblets/")) {
            int code = request.intParam("moblet_code", Integer.MIN_VALUE);
            if (!"usimple".equals(StandInServer.mobletType(code))) {
                return false;
            }
            if (StandInServer.checkAppId(request)) {
                File answer = StandInServer.dataFile("simple/" + code + ".json");
                if (answer.isFile()) {
                    request.send(200, "application/json; charset=utf-8", Files.readAllBytes(answer.toPath()));
                } else {
                    request.notFound("no banner data for moblet " + code + " (stubs/data/simple/" + code + ".json)");
                }
            }
            return true;
        }
        return false;
    }

    private static void sendFile(Request request, String name) throws IOException {
        File file = StandInServer.dataFile("files/" + name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            request.notFound("no file " + name);
            return;
        }
        request.send(200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".avi") || n.endsWith(".wav")) {
            return n.endsWith(".avi") ? "video/x-msvideo" : "audio/wav";
        }
        if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
