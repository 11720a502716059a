/*
 * Every touch on a loaded image feeds both a ScaleGestureDetector and a GestureDetector that share
 * one Gestures listener, and each reaction edits the same matrix. Pinches and double taps go
 * through zoom, drags post translations, and both then call clamp to keep the image in view. reset
 * rebuilds the fitted matrix whenever the drawable or the view size changes, and scale records the
 * zoom relative to that fit. Halting reaches a pager only after setPager has been called.
 */
package mobi.jalvato.android.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that zooms with a pinch or a double tap and pans while zoomed. While zoomed it halts its pager;
 * back at scale 1 it releases it. Single taps are delivered as clicks.
 */
public class ZoomImageView extends ImageView {
    /**
     * Zoom limits relative to the fitted image: a pinch stops at 4 times the fit, and a double tap
     * from the fit jumps to 2.5 times.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * The one matrix that every gesture edits in place; rect is reused scratch space for drawable
     * bounds.
     */
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ViewPagerHalt pager = null;
    /**
     * Zoom relative to the fit: 1 means fitted, and zoom keeps it between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * The halt state last requested, so the pager is told only when it changes.
     */
    private boolean halting = false;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Gestures listener = new Gestures();
        scaleDetector = new ScaleGestureDetector(context, listener);
        gestureDetector = new GestureDetector(context, listener);
        // MATRIX makes the view draw through setImageMatrix instead of fitting the image itself.
        setScaleType(ScaleType.MATRIX);
    }

    public void setPager(ViewPagerHalt viewPager) {
        pager = viewPager;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The fit depends on both the drawable's size and the view's, so a new drawable or a
        // resize starts over at scale 1.
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /** Fits the image into the view (centred, scale 1), e.g. for a new bitmap, and releases the pager. */
    private void reset() {
        if (matrix == null) {
            return; // called from ImageView's constructor
        }
        scale = 1f;
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        matrix.reset();
        // With no drawable, no layout yet or no intrinsic size, the matrix stays identity. CENTER
        // keeps the aspect ratio and centres the image: for example, a 1000 by 500 image in a 400
        // by 400 view scales by 0.4 to 400 by 200, with 100 px above and below.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.setRectToRect(rect, new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
        halt(false);
    }

    private void halt(boolean halted) {
        // halting is updated even with no pager, so a later setPager only hears about the next
        // change.
        if (pager != null && halting != halted) {
            pager.setHalted(halted);
        }
        halting = halted;
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Example: at scale 3 a pinch factor of 2 asks for 6, which is capped at 4, so the matrix
        // is scaled by 4/3 about the focus point.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Targets within 1% of the fit snap back to the exact fitted matrix, which also releases
        // the pager.
        if (target <= 1.01f) {
            reset();
            return;
        }
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        clamp();
        halt(true);
    }

    /** Keeps the image on screen: centred where smaller than the view, edge to edge where larger. */
    private void clamp() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's bounds to view coordinates so the offset for each axis can be
        // computed.
        matrix.mapRect(rect);
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift for one axis. With size 400, a span of 50..350 fits and gets 0 to stay
     * centred; 20..820 is larger and gets -20 to close the gap at the start; -500..300 gets +100
     * to close the gap at the end.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event, so pinches, drags and taps can all be recognised;
        // returning true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A pinch halts the pager as it begins even if it never zooms in, so lifting the fingers
        // at the fit releases the pager again.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scale <= 1f) {
            halt(false);
        }
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Halting the pager and disallowing the parent's intercept keep the pager from taking
            // the pinch over as a swipe.
            halt(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags pan only while zoomed. The distances are old position minus new, so negating
            // them moves the image with the finger.
            if (scale > 1f) {
                matrix.postTranslate(-distanceX, -distanceY);
                clamp();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles between the fit and 2.5 times the fit, centred on the tapped
            // point.
            if (scale > 1f) {
                reset();
            } else {
                zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only when no second tap followed, so a double tap never also counts as a
            // click.
            return performClick();
        }
    }
}
