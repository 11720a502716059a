/*
 * Part of the stand-in for the app's own backend (see StandInServer): the media API's video.php,
 * which hands a video to an external player. The real media service (which converts the video for
 * the profile and the screen size) is not served here.
 */
package standin;

import java.io.IOException;

/**
 * {@code /media/video.php?profile=<name>&url=<video URL>&s=<W>x<H>}: the video's own bytes, fetched from
 * its URL (which must be on this server), with the type its name gives; 400 without a profile, a URL or
 * a size of both sides, 404 when the video cannot be fetched. The stand-in converts nothing.
 */
final class VideoArea implements Area {
    @Override
    public boolean handle(Request request) throws IOException {
        if (!request.path.equals("/media/video.php")) {
            return false;
        }
        String url = request.param("url");
        int[] size = Images.parseSize(request.param("s"));
        if (request.param("profile") == null || url == null || url.isEmpty() || size == null || size[0] == 0 || size[1] == 0) {
            request.sendText(400, "video.php needs profile, url and s=<W>x<H>\n");
            return true;
        }
        byte[] video = Images.fetch(url);
        if (video == null) {
            request.notFound("video.php: cannot fetch " + url);
            return true;
        }
        request.send(200, AppHandler.contentType(url.replaceFirst("[?#].*", "")), video);
        return true;
    }
}
