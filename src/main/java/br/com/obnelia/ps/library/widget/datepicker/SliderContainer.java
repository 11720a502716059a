package br.com.obnelia.ps.library.widget.datepicker;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * The holder of date sliders in its plainest form: a LinearLayout that keeps the listener to be
 * told when the selected time changes.
 */
public class SliderContainer extends LinearLayout {

    /**
     * Told the newly selected time.
     */
    public interface OnTimeChangeListener {
        void onTimeChange(Calendar time);
    }

    private OnTimeChangeListener onTimeChangeListener;

    public SliderContainer(Context context) {
        super(context);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        this.onTimeChangeListener = listener;
    }
}
