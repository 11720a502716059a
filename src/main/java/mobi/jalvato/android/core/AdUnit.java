package mobi.jalvato.android.core;

import org.json.JSONObject;

/**
 * The app style, read from the "style" object of the app definition.
 * <p>
 * Each style slot has a background colour, a text colour, a link colour and a text size (sp).
 * Slots: 0 = app background, 1 = cells, content and menu items, 2 = main-menu header (also section
 * headers and pager title strips), 6 = buttons. Any other slot uses the values of slot 1.
 * <p>
 * JSON: {"background": {...}, "content": {...}, "header": {...}, "button": {...}} for slots 0, 1, 2, 6;
 * each object may hold "color", "text_color", "link_color" ("#rrggbb" or an RGB number) and "text_size"
 * (sp). Missing objects or keys keep the defaults below.
 */
public class AdUnit {
    private static final int SLOTS = 8;
    private static final String[] KEYS = {"background", "content", "header", null, null, null, "button", null};

    private final int[] colors = new int[SLOTS];
    private final int[] textColors = new int[SLOTS];
    private final int[] linkColors = new int[SLOTS];
    private final float[] textSizes = new float[SLOTS];

    public AdUnit(JSONObject style) {
        set(0, 0xeeeeee, 0x212121, 0x1565c0, 16);
        set(1, 0xffffff, 0x212121, 0x1565c0, 16);
        set(2, 0x1f4e79, 0xffffff, 0xffffff, 20);
        set(6, 0x1f4e79, 0xffffff, 0xffffff, 16);
        for (int slot = 0; slot < SLOTS; ++slot) {
            JSONObject entry = style == null || KEYS[slot] == null ? null : style.optJSONObject(KEYS[slot]);
            if (entry != null) {
                colors[slot] = parseColor(entry.opt("color"), colors[slot]);
                textColors[slot] = parseColor(entry.opt("text_color"), textColors[slot]);
                linkColors[slot] = parseColor(entry.opt("link_color"), linkColors[slot]);
                double size = entry.optDouble("text_size", textSizes[slot]);
                if (size > 0) {
                    textSizes[slot] = (float) size;
                }
            } else if (KEYS[slot] == null) {
                colors[slot] = colors[1];
                textColors[slot] = textColors[1];
                linkColors[slot] = linkColors[1];
                textSizes[slot] = textSizes[1];
            }
        }
    }

    private void set(int slot, int color, int textColor, int linkColor, float textSize) {
        colors[slot] = color;
        textColors[slot] = textColor;
        linkColors[slot] = linkColor;
        textSizes[slot] = textSize;
    }

    private static int parseColor(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue() & 0xffffff;
        }
        if (value instanceof String) {
            String hex = ((String) value).trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            if (hex.length() == 6 || hex.length() == 8) {
                try {
                    return (int) Long.parseLong(hex, 16) & 0xffffff;
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static int index(int slot) {
        return slot >= 0 && slot < SLOTS ? slot : 1;
    }

    /** Background colour of the slot, RGB (no alpha). */
    public int getColor(int slot) {
        return colors[index(slot)];
    }

    /** Text colour of the slot, RGB (no alpha). */
    public int getTextColor(int slot) {
        return textColors[index(slot)];
    }

    /** Link colour of the slot, RGB (no alpha). */
    public int getLinkColor(int slot) {
        return linkColors[index(slot)];
    }

    /** Text size of the slot in sp. */
    public float getTextSize(int slot) {
        return textSizes[index(slot)];
    }
}
