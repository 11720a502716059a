package mobi.jalvato.android.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewCompat;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import mobi.jalvato.android.u1096212.R;

/**
 * One list cell for a FeedItem layout, built in code, plus the app's look: the style helpers and the
 * screen metrics (fixed by {@link #init(Resources)}).
 * <p>
 * Layouts: 0 = thumbnail left, title, description, footer; 1 = thumbnail left, title, description;
 * 2 = thumbnail right, title, description; 3 = thumbnail left, title; 4 = title, description, footer;
 * 5 = title; 6 = section header (title, not clickable).
 */
public class UCell extends LinearLayout {
    /** Base URL of the HTML built by {@link #loadItem}; the play link resolves to {@code BASE_URL + "%7C"}. */
    private static final String BASE_URL = "http://app.example/";
    private static final AdUnit DEFAULT_STYLE = new AdUnit(null);

    private static float density = 0f;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int padding = 0;
    private static int thumbWidth = 0;
    private static int thumbHeight = 0;
    private static int imageWidth = 0;
    private static int altImageWidth = 0;
    private static int contentWidth = 0;

    private final int layout;
    private final TextView title;
    private final TextView description;
    private final TextView footer;
    private final ImageView image;
    private int position = -1;

    private UCell(Context context, int layout, int parity) {
        super(context);
        this.layout = layout;
        AdUnit unit = current();
        int slot = layout == 6 ? 2 : 1;
        int background = unit.getColor(slot);
        int textColor = 0xff000000 | unit.getTextColor(slot);
        float textSize = unit.getTextSize(1);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(0xff000000 | (parity == 1 && layout != 6 ? shade(background) : background));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        title = addText(column, R.id.ucell_title, textColor, textSize, layout == 6 ? 1 : 2);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        description = addText(column, R.id.ucell_description, textColor, textSize * 0.875f, 3);
        footer = addText(column, R.id.ucell_footer, 0xb0000000 | unit.getTextColor(slot), textSize * 0.75f, 1);

        if (hasThumb(layout)) {
            image = new ImageView(context);
            image.setId(R.id.ucell_image);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams params = new LayoutParams(thumbWidth, thumbHeight);
            params.setMargins(layout == 2 ? padding : 0, padding / 2, layout == 2 ? 0 : padding, padding / 2);
            if (layout != 2) {
                addView(image, params);
            }
            addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (layout == 2) {
                addView(image, params);
            }
        } else {
            image = null;
            addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private static TextView addText(LinearLayout column, int id, int color, float size, int maxLines) {
        TextView text = new TextView(column.getContext());
        text.setId(id);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(0, padding / 4, 0, padding / 4);
        column.addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /** Creates a cell for {@code layout}; {@code parity} (position &amp; 1) selects the alternating row shade. */
    public static UCell create(Context context, ViewGroup parent, int layout, int parity) {
        return new UCell(context, layout, parity);
    }

    /** Whether rows of this layout can be clicked (not the section header). */
    public static boolean isEnabledLayout(int layout) {
        return layout != 6;
    }

    /** Whether this layout shows a thumbnail. */
    public static boolean hasThumb(int layout) {
        return layout >= 0 && layout <= 3;
    }

    /** Fills the cell; {@code thumb} may be null and arrive later through {@link #setThumb}. */
    public void bind(FeedItem item, int position, Bitmap thumb, int cellHeight) {
        this.position = position;
        boolean withDescription = layout <= 2 || layout == 4;
        boolean withFooter = layout == 0 || layout == 4;
        setText(title, withDescription ? item.getTitle() : item.getDisplayTitle());
        setText(description, withDescription ? item.getDescription() : "");
        setText(footer, withFooter ? item.getFooter() : "");
        if (image != null) {
            image.setVisibility(item.getThumb().length() > 0 ? VISIBLE : GONE);
            setThumb(thumb);
            setMinimumHeight(cellHeight);
        }
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }

    /** Shows a thumbnail loaded after {@link #bind}. */
    public void setThumb(Bitmap thumb) {
        if (image != null) {
            if (thumb != null) {
                image.setImageBitmap(thumb);
            } else {
                image.setImageDrawable(new ColorDrawable(0x20000000 | current().getTextColor(1)));
            }
        }
    }

    /** The position given to the last {@link #bind}. */
    public int getPosition() {
        return position;
    }

    // ---- metrics ----

    /** Reads the display metrics once; later calls keep the first values (they are part of cache keys). */
    public static void init(Resources res) {
        if (density > 0f) {
            return;
        }
        DisplayMetrics metrics = res.getDisplayMetrics();
        float d = metrics.density > 0f ? metrics.density : 1f;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int shortSide = Math.min(screenWidth, screenHeight);
        padding = Math.round(8 * d);
        thumbWidth = Math.round(96 * d);
        thumbHeight = Math.round(72 * d);
        imageWidth = shortSide;
        altImageWidth = Math.round(shortSide / d);
        contentWidth = shortSide - 2 * padding;
        density = d;
    }

    /** List-thumbnail width in pixels. */
    public static int thumbWidth() {
        return thumbWidth;
    }

    /** List-thumbnail height in pixels. */
    public static int thumbHeight() {
        return thumbHeight;
    }

    /** Width of detail images in pixels (the short screen side); also the square size of maps. */
    public static int imageWidth() {
        return imageWidth;
    }

    /** Width of images shown inside a WebView, in CSS pixels. */
    public static int altImageWidth() {
        return altImageWidth;
    }

    public static int screenWidth() {
        return screenWidth;
    }

    public static int screenHeight() {
        return screenHeight;
    }

    /** Square size of pager images. */
    public static int getCellSize() {
        return imageWidth;
    }

    /** Banner image width. */
    public static int getImageSize() {
        return imageWidth;
    }

    /** Text width available to images inside HTML text. */
    public static int getContentWidth() {
        return contentWidth;
    }

    public static float density() {
        return density;
    }

    // ---- style ----

    private static AdUnit style(AdUnit unit) {
        return unit != null ? unit : DEFAULT_STYLE;
    }

    private static AdUnit current() {
        UniversoManager manager = UniversoManager.peekInstance();
        return style(manager == null ? null : manager.getAdUnit());
    }

    /** A slightly darker (light colours) or lighter (dark colours) variant of an RGB colour. */
    private static int shade(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        int step = (r * 3 + g * 6 + b) / 10 > 128 ? -12 : 20;
        return clamp(r + step) << 16 | clamp(g + step) << 8 | clamp(b + step);
    }

    private static int clamp(int c) {
        return Math.max(0, Math.min(255, c));
    }

    private static String css(int rgb) {
        return String.format(Locale.US, "#%06x", rgb & 0xffffff);
    }

    /** Sets adapter and click listener, with a thin divider and a translucent press highlight drawn on top. */
    public static void setupList(ListView list, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        list.setCacheColorHint(0);
        list.setDivider(new DividerDrawable(0, 0, 0));
        list.setDividerHeight(1);
        list.setSelector(new DividerDrawable(0, 0x40000000 | current().getTextColor(1), 0));
        list.setDrawSelectorOnTop(true);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
    }

    /** Sets a background image: small bitmaps are tiled, others are scaled to the view. */
    public static void applyBackground(View view, Drawable background) {
        if (background instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
            if (bitmap != null && bitmap.getWidth() * 2 <= screenWidth && bitmap.getHeight() * 2 <= screenHeight) {
                ((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
        ViewCompat.setBackground(view, background);
    }

    /** Text colour, link colour and size of the slot; {@code flags} 1 = bold. */
    public static void applyTextStyle(TextView view, AdUnit unit, int slot, int flags) {
        AdUnit u = style(unit);
        view.setTextColor(0xff000000 | u.getTextColor(slot));
        view.setLinkTextColor(0xff000000 | u.getLinkColor(slot));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, u.getTextSize(slot));
        if ((flags & 1) != 0) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
    }

    public static void applyTextStyle(TextView view, AdUnit unit, int slot) {
        applyTextStyle(view, unit, slot, 0);
    }

    /** Background colour of the slot. */
    public static void applyViewStyle(View view, AdUnit unit, int slot) {
        view.setBackgroundColor(0xff000000 | style(unit).getColor(slot));
    }

    /** Background colour of the slot for a list row ({@code flag} 0) or a detail page/container (1). */
    public static void applyCellStyle(View view, AdUnit unit, int slot, int flag) {
        applyViewStyle(view, unit, slot);
    }

    /** Sets {@code text} unless null, then the slot's text style; a Button also gets the slot's colours. */
    public static void setStyledText(TextView view, AdUnit unit, int slot, CharSequence text) {
        AdUnit u = style(unit);
        if (text != null) {
            view.setText(text);
        }
        applyTextStyle(view, u, slot, 0);
        if (view instanceof Button) {
            int color = u.getColor(slot);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xff000000 | shade(shade(color))));
            states.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(0x80000000 | color));
            states.addState(new int[0], new ColorDrawable(0xff000000 | color));
            ViewCompat.setBackground(view, states);
            view.setPadding(2 * padding, padding, 2 * padding, padding);
        }
    }

    /** Text, hint and size of an input field. */
    public static void styleInput(EditText input, AdUnit unit, int slot) {
        AdUnit u = style(unit);
        input.setTextColor(0xff000000 | u.getTextColor(slot));
        input.setHintTextColor(0x80000000 | u.getTextColor(slot));
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, u.getTextSize(slot));
    }

    /** Shows the item as styled HTML; media items get a play link {@code href="|"}. */
    public static void loadItem(WebView view, AdUnit unit, int slot, FeedItem item) {
        AdUnit u = style(unit);
        int type = item.getType();
        boolean media = type == 3 || type == 5 || type == 6 || type == 7;
        StringBuilder html = new StringBuilder(1024);
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>")
                .append("body{margin:0;padding:8px;font-family:sans-serif;word-wrap:break-word;background:")
                .append(css(u.getColor(slot))).append(";color:").append(css(u.getTextColor(slot)))
                .append(";font-size:").append(Math.round(u.getTextSize(slot))).append("px}")
                .append("a{color:").append(css(u.getLinkColor(slot))).append("}img{max-width:100%;height:auto}")
                .append("h1{font-size:1.25em;margin:0 0 8px}.media{display:block;text-align:center;margin:8px 0}")
                .append(".play{display:inline-block;padding:8px 32px;border-radius:4px;text-decoration:none;background:")
                .append(css(u.getColor(6))).append(";color:").append(css(u.getTextColor(6))).append("}")
                .append(".footer{font-size:.8em;opacity:.75}</style></head><body>");
        if (item.getTitle().length() > 0) {
            html.append("<h1>").append(TextUtils.htmlEncode(item.getTitle())).append("</h1>");
        }
        if (item.getImage().length() > 0) {
            String img = "<img src=\"" + TextUtils.htmlEncode(item.getImage()) + "\">";
            html.append(media ? "<a class=\"media\" href=\"|\">" + img + "</a>" : "<div class=\"media\">" + img + "</div>");
        }
        if (media) {
            html.append("<p class=\"media\"><a class=\"play\" href=\"|\">&#9654;</a></p>");
        }
        if (item.getDescriptionHtml().length() > 0) {
            html.append("<div>").append(item.getDescriptionHtml()).append("</div>");
        } else if (item.getDescription().length() > 0) {
            html.append("<p>").append(TextUtils.htmlEncode(item.getDescription()).replace("\n", "<br>")).append("</p>");
        }
        if (item.getFooter().length() > 0) {
            html.append("<p class=\"footer\">").append(TextUtils.htmlEncode(item.getFooter())).append("</p>");
        }
        html.append("</body></html>");
        view.setBackgroundColor(0xff000000 | u.getColor(slot));
        view.loadDataWithBaseURL(BASE_URL, html.toString(), "text/html", "utf-8", null);
    }

    /** Html.fromHtml output without its trailing blank lines and spaces; spans are kept. */
    public static CharSequence formatHtml(Spanned html) {
        SpannableStringBuilder text = new SpannableStringBuilder(html);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            --end;
        }
        text.delete(end, text.length());
        return text;
    }

    /** Common WebView setup: content background colour, overlay scrollbars. */
    public static void prepareWebView(WebView view) {
        view.setBackgroundColor(0xff000000 | current().getColor(1));
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /** Colours a pager title strip like the header (slot 2). */
    public static void styleTitleStrip(PagerTitleStrip strip) {
        AdUnit u = current();
        strip.setBackgroundColor(0xff000000 | u.getColor(2));
        strip.setTextColor(0xff000000 | u.getTextColor(2));
        if (strip instanceof PagerTabStrip) {
            ((PagerTabStrip) strip).setTabIndicatorColor(0xff000000 | u.getTextColor(2));
        }
    }
}
