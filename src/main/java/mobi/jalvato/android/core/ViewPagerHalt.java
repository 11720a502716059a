package mobi.jalvato.android.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging can be halted, e.g. while a page's image is zoomed (see ZoomImageView).
 */
public class ViewPagerHalt extends ViewPager {
    private boolean halted = false;

    public ViewPagerHalt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHalted(boolean halt) {
        halted = halt;
    }

    public boolean isHalted() {
        return halted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (halted) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ViewPager loses track of its pointer when a child's pinch ends (pointer index out of range)
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !halted && super.onTouchEvent(ev);
    }
}
