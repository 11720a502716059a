/*
 * Part of the stand-in for the app's own backend (see StandInServer): the map and web-frame moblets,
 * and the server-drawn map images (the real map renderer is not served here).
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map and frame area:
 * <ul>
 * <li>{@code /moblets/?app_id=…&moblet_code=<id>&width=<w>&height=<h>&zoom=<z>&density=<d>&…} for a "umap"
 *     moblet: {@code {"map":{"address","description","imageUrl"}}} for the place in stubs/data/map/&lt;id&gt;.json
 *     ({"address", "description", "lat", "lng"}); imageUrl is this server's map.png of the place at the size,
 *     zoom and density asked, or "" for a place without lat/lng.</li>
 * <li>{@code /map.png?lat=&lng=&width=&height=&zoom=&density=}: a plain placeholder map of width x height pixels.</li>
 * <li>{@code /moblets/?app_id=…&moblet_code=<id>&…} for a "uframe" moblet: {@code {"frame":{"url":…}}} with the
 *     url of stubs/data/frame/&lt;id&gt;.json.</li>
 * <li>{@code /frame/<name>.html}: the pages under stubs/data/frame.</li>
 * </ul>
 */
final class MapFrameArea implements Area {
    private static final int MAX_SIZE = 4096;

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.path.equals("/map.png")) {
            drawMap(request);
            return true;
        }
        if (request.path.startsWith("/frame/")) {
            String name = request.path.substring("/frame/".length());
            File page = StandInServer.dataFile("frame/" + name);
            if (!name.endsWith(".html") || name.contains("/") || !page.isFile()) {
                request.notFound("no page " + name);
            } else {
                request.send(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            }
            return true;
        }
        if (!request.path.equals("/moblets/")) {
            return false;
        }
        int code = request.intParam("moblet_code", Integer.MIN_VALUE);
        String type = StandInServer.mobletType(code);
        String dir = "umap".equals(type) ? "map" : "uframe".equals(type) ? "frame" : null;
        if (dir == null) {
            return false;
        }
        if (!StandInServer.checkAppId(request)) {
            return true;
        }
        File file = StandInServer.dataFile(dir + "/" + code + ".json");
        if (!file.isFile()) {
            request.notFound("no " + dir + " data for moblet " + code + " (stubs/data/" + dir + "/" + code + ".json)");
            return true;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject answer;
            if (dir.equals("frame")) {
                answer = new JSONObject().put("frame", new JSONObject().put("url", data.getString("url")));
            } else {
                String image = "";
                if (data.has("lat") && data.has("lng")) {
                    image = StandInServer.BASE + "map.png?lat=" + data.getDouble("lat") + "&lng=" + data.getDouble("lng")
                            + "&width=" + request.intParam("width", 0) + "&height=" + request.intParam("height", 0)
                            + "&zoom=" + request.intParam("zoom", 17) + "&density=" + request.param("density");
                }
                answer = new JSONObject().put("map", new JSONObject().put("address", data.optString("address"))
                        .put("description", data.optString("description")).put("imageUrl", image));
            }
            request.sendJson(answer.toString());
        } catch (JSONException e) {
            throw new IOException("bad " + dir + " data " + file, e);
        }
        return true;
    }

    /** A plain map placeholder: land, a road through the place and a pin on it, at the size asked. */
    private static void drawMap(Request request) throws IOException {
        int width = request.intParam("width", 0);
        int height = request.intParam("height", 0);
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
            request.sendText(400, "map.png: bad size " + request.param("width") + "x" + request.param("height") + "\n");
            return;
        }
        BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = map.createGraphics();
        try {
            g.setColor(new Color(236, 232, 220));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.fillRect(0, height / 2 - Math.max(1, height / 40), width, Math.max(2, height / 20));
            g.setColor(new Color(220, 38, 38));
            int pin = Math.max(2, Math.min(width, height) / 16);
            g.fillOval(width / 2 - pin, height / 2 - pin, 2 * pin, 2 * pin);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(map, "png", out);
        request.send(200, "image/png", out.toByteArray());
    }
}
