package br.com.obnelia.ps.library.widget.datepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A date slider in its plainest form: it shows the selected time as text, formatted with the
 * given format (for example "%tB" for the month name or "%tY" for the year), and keeps that time
 * between the minimum and maximum. It does not scroll, and it does not load the labeler class
 * named by the caller.
 */
public class ScrollLayout extends TextView {

    private final String format;
    private long time;
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;

    /**
     * @param labelerClassName the name of the class that would label the slider's cells; not used.
     * @param format the format applied to the selected time.
     * @param width the width in pixels.
     * @param height the height in pixels, or a LayoutParams constant such as WRAP_CONTENT.
     */
    public ScrollLayout(Context context, String labelerClassName, String format, int width, int height) {
        super(context);
        this.format = format;
        setWidth(width);
        if (height > 0) {
            setHeight(height);
        }
        setGravity(Gravity.CENTER);
        setTime(System.currentTimeMillis());
    }

    /**
     * Selects a time, moved into the minimum..maximum range if it lies outside.
     */
    public void setTime(long time) {
        this.time = Math.max(minTime, Math.min(maxTime, time));
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.time);
        setText(String.format(format, calendar));
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
        setTime(time);
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        setTime(time);
    }
}
