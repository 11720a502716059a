/*
 * Part of the stand-in for the app's own backend (see StandInServer): the media API's image.php,
 * which fetches an image, scales it and crops it. The real media service is not served here.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * image.php?url=&lt;image URL&gt;&amp;size=&lt;W&gt;|&lt;W&gt;x&lt;H&gt;|x&lt;H&gt;[&amp;limited_size=true][&amp;crop=true]
 * <ul>
 * <li>The image is fetched from its URL, which must be on this server (nothing else is reachable here).</li>
 * <li>Without crop the image keeps its proportions and fits the size given (one side alone sets that side).</li>
 * <li>crop=true (with both sides) fills W x H and cuts off what lies outside, centred.</li>
 * <li>limited_size=true never enlarges: a smaller image keeps its own size (cropped to the W:H shape with crop).</li>
 * <li>The answer is PNG for a PNG image and JPEG otherwise.</li>
 * </ul>
 */
final class Images {
    private Images() {
    }

    static void answer(Request request) throws IOException {
        String url = request.param("url");
        if (url == null || url.isEmpty()) {
            request.sendText(400, "image.php needs url\n");
            return;
        }
        int[] size = parseSize(request.param("size"));
        if (size == null) {
            request.sendText(400, "image.php: bad size " + request.param("size") + "\n");
            return;
        }
        byte[] source = fetch(url);
        if (source == null) {
            request.notFound("image.php: cannot fetch " + url);
            return;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
        if (image == null) {
            request.notFound("image.php: not an image: " + url);
            return;
        }
        boolean png = isPng(source);
        BufferedImage scaled = scale(image, size[0], size[1], request.isTrue("limited_size"), request.isTrue("crop"), png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, png ? "png" : "jpeg", out);
        request.send(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** {width, height} from "W", "WxH" or "xH" (0 = not given), or null when malformed or empty. */
    static int[] parseSize(String size) {
        if (size == null) {
            return null;
        }
        try {
            int x = size.indexOf('x');
            int w = x == 0 ? 0 : Integer.parseInt(x < 0 ? size : size.substring(0, x));
            int h = x < 0 ? 0 : Integer.parseInt(size.substring(x + 1));
            if (w < 0 || h < 0 || (w == 0 && h == 0)) {
                return null;
            }
            return new int[] {w, h};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Scales (and crops) the image as image.php does; width or height 0 means not given. */
    static BufferedImage scale(BufferedImage image, int width, int height, boolean limited, boolean crop, boolean alpha) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        // the part of the source that is drawn, and the output size
        double sx = 0, sy = 0, cw = sw, ch = sh;
        int ow, oh;
        if (crop && width > 0 && height > 0) {
            double s = Math.max((double) width / sw, (double) height / sh);
            cw = width / s;
            ch = height / s;
            sx = (sw - cw) / 2;
            sy = (sh - ch) / 2;
            if (limited && s > 1) {
                ow = (int) Math.round(cw);
                oh = (int) Math.round(ch);
            } else {
                ow = width;
                oh = height;
            }
        } else {
            double s = Double.MAX_VALUE;
            if (width > 0) {
                s = Math.min(s, (double) width / sw);
            }
            if (height > 0) {
                s = Math.min(s, (double) height / sh);
            }
            if (limited && s > 1) {
                s = 1;
            }
            ow = (int) Math.round(sw * s);
            oh = (int) Math.round(sh * s);
        }
        ow = Math.max(ow, 1);
        oh = Math.max(oh, 1);
        BufferedImage out = new BufferedImage(ow, oh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (!alpha) {
                g.setColor(java.awt.Color.WHITE);
                g.fillRect(0, 0, ow, oh);
            }
            g.drawImage(image, 0, 0, ow, oh,
                    (int) Math.round(sx), (int) Math.round(sy), (int) Math.round(sx + cw), (int) Math.round(sy + ch), null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /** The bytes behind a URL of this server, or null (other hosts are not reachable from here). */
    static byte[] fetch(String url) throws IOException {
        URL u;
        try {
            u = new URL(url);
        } catch (IOException e) {
            return null;
        }
        int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
        if (!"http".equals(u.getProtocol()) || !StandInServer.HOST.equals(u.getHost()) || port != StandInServer.PORT) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
        c.setRequestProperty(StandInServer.INTERNAL, "1");
        c.setConnectTimeout(2000);
        c.setReadTimeout(10000);
        try {
            return c.getResponseCode() == 200 ? Request.readAll(c.getInputStream()) : null;
        } finally {
            c.disconnect();
        }
    }

    private static boolean isPng(byte[] data) {
        return data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }
}
