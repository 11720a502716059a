/*
 * Writes the app's placeholder icons, the drawables that the code sets, to src/main/res/drawable/<name>.png:
 * each one solid shape in its own colour. The four action icons carry their word (res/values/strings.xml),
 * in the largest size of DejaVu Sans Condensed (Debian's fonts-dejavu-extra) from 13 down to 11 points that fits
 * the 32px square, since the action bar shows an icon at 32dp at most; a word still too wide is narrowed.
 * Only the JDK's java.awt, headless, and ImageIO.
 *
 * Run from the project's root: java stubs/data/MakeIcons.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class MakeIcons {
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed.ttf";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        write("ic_launcher", 48, false, 0x2E7D32, null, 0, font);
        write("ic_confirm", 64, true, 0xC0CA33, null, 0, font);
        write("ic_menu_info", 32, false, 0x1565C0, "Info", 0xFFFFFF, font);
        write("ic_menu_refresh", 32, false, 0xEF6C00, "Refresh", 0x000000, font);
        write("ic_menu_share", 32, false, 0x6A1B9A, "Share", 0xFFFFFF, font);
        write("ic_menu_compose", 32, false, 0x00838F, "Write", 0xFFFFFF, font);
    }

    /** A size x size image: a square or a circle in rgb, and the word, if any, centred in ink. */
    private static void write(String name, int size, boolean circle, int rgb, String word, int ink, Font font)
            throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Unsmoothed text reads better at these sizes than smoothed.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(new Color(rgb));
        if (circle) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.fillOval(0, 0, size, size);
        } else {
            g.fillRect(0, 0, size, size);
        }
        if (word != null) {
            float points = 13;
            FontMetrics metrics = g.getFontMetrics(font.deriveFont(points));
            while (metrics.stringWidth(word) > size - 1 && points > 11) {
                points -= 0.25f;
                metrics = g.getFontMetrics(font.deriveFont(points));
            }
            // Below 11 points the letters no longer read, so a longer word is narrowed instead.
            double narrow = Math.min(1, (size - 1.0) / metrics.stringWidth(word));
            g.setFont(metrics.getFont().deriveFont(AffineTransform.getScaleInstance(narrow, 1)));
            metrics = g.getFontMetrics();
            g.setColor(new Color(ink));
            g.drawString(word, (size - metrics.stringWidth(word)) / 2,
                    (size - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent());
        }
        g.dispose();
        ImageIO.write(image, "png", new File("src/main/res/drawable", name + ".png"));
    }
}
