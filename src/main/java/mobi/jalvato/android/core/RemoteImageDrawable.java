/*
 * Inline image drawable for a TextView; the picture is fetched through UniversoManager's image
 * loader. It starts as a strip 4 pixels high and as wide as the content. Once the image loads, it
 * resizes to fit the content width and resets the TextView's text so the layout picks up the new
 * bounds. When the bitmap is narrower than the bounds, drawing centers it horizontally.
 */
package mobi.jalvato.android.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import mobi.jalvato.android.cache.BitmapCallback;

public class RemoteImageDrawable extends Drawable implements BitmapCallback {
    private final Paint paint;
    private final Rect rect;
    private final TextView textView;
    private Bitmap bitmap = null;
    private int bitmapWidth = 0;

    public RemoteImageDrawable(TextView textView, String url) {
        this.paint = new Paint();
        this.rect = new Rect();
        this.textView = textView;
        // Placeholder size used until the bitmap arrives.
        this.setBounds(0, 0, UCell.getContentWidth(), 4);
        UniversoManager.peekInstance().requestImage(
                0,
                0,
                url,
                0,
                0,
                0,
                this);
    }

    @Override
    public void onBitmapLoaded(int taskId, int index, Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;
            this.bitmapWidth = bitmap.getWidth();
            int newWidth = UCell.getContentWidth();
            int newHeight = bitmap.getHeight();
            // Only wider bitmaps are scaled down, keeping their aspect ratio: 1200x800 fitted into
            // width 600 gives height 400. Narrower bitmaps keep their height, and the bounds stay
            // at the content width.
            if (this.bitmapWidth > newWidth) {
                newHeight = (newHeight * newWidth) / this.bitmapWidth;
            }
            this.setBounds(0, 0, newWidth, newHeight);
            // Setting the same text again makes the TextView lay out with the new drawable size.
            this.textView.setText(this.textView.getText(), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void draw(Canvas c) {
        if (this.bitmap != null) {
            this.copyBounds(this.rect);
            // d is the spare width, and an odd pixel goes to the right inset: bounds 600 and
            // bitmap 401 give d 199, a left inset of 99 and a right inset of 100.
            int d = (this.rect.right - this.rect.left) - this.bitmapWidth;
            if (d > 0) {
                this.rect.left += d >> 1;
                this.rect.right -= (d >> 1) + (d & 1);
            }
            c.drawBitmap(this.bitmap, null, this.rect, this.paint);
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
}
