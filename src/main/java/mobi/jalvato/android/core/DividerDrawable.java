/*
 * Draws a list divider background: a colored fill plus a gray line, with a focused color shown
 * while the view is focused or pressed. When a side margin is set and the width exceeds it, the
 * fill is inset by the margin on both sides and gray bars fill the margins. Otherwise the fill
 * covers all but the bottom pixel row, which gets the gray line. State changes toggle the focused
 * flag and trigger a redraw.
 */
package mobi.jalvato.android.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DividerDrawable extends Drawable {
    private final Paint paint;
    private final int color;
    private final int focusedColor;
    private final int gap;
    /**
     * Scratch rectangle reused on every draw call.
     */
    private final Rect rect;
    private boolean focused;

    public DividerDrawable(int color, int focusedColor, int sideMargin) {
        this.color = color;
        this.focusedColor = focusedColor;
        gap = sideMargin;
        paint = new Paint();
        rect = new Rect();
        focused = false;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        copyBounds(rect);
        // Example: width 100, gap 8 gives a fill from 8 to 92 and gray bars from 0 to 8 and from
        // 92 to 100. This branch never uses the focused color.
        if (gap > 0 && rect.right > gap) {
            int left = rect.left;
            int right = rect.right;
            rect.left += gap;
            rect.right -= gap;
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            paint.setColor(0xc0808080);
            rect.left = left;
            rect.right = left + gap;
            canvas.drawRect(rect, paint);
            rect.left = right - gap;
            rect.right = right;
            canvas.drawRect(rect, paint);
        } else {
            int mark = rect.bottom;
            // The last row is kept for the gray line; the max stops the bottom from going below
            // zero.
            rect.bottom = Math.max(rect.bottom - 1, 0);
            if (focused) {
                paint.setColor(focusedColor);
                // The normal color is painted over this afterwards, so the focused color shows
                // only where the normal color is translucent.
                canvas.drawRect(rect, paint);
            }
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            rect.top = rect.bottom;
            rect.bottom = mark;
            paint.setColor(0xc0808080);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Must report stateful, or onStateChange would not receive focus and press states.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean held = false;
        for (int state : states) {
            // Stops at the first focused or pressed state; held stays false when neither is
            // present.
            if ((held = state == android.R.attr.state_focused || state == android.R.attr.state_pressed)) {
                break;
            }
        }
        if (focused != held) {
            focused = held;
            invalidateSelf();
            // Returns true only on a change, which tells the view that the appearance changed.
            return true;
        }
        return false;
    }
}
