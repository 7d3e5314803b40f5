/*
 * Counts taps and, after a 500 ms pause with no new tap, reports the count once on the main thread
 * and starts again from zero.
 */
package com.alroza.soundwand.util;

import android.os.Handler;
import android.os.Looper;

// Counts quick successive taps and reports the count once tapping stops.
public class ClickCounter {

    public interface ClickCountListener {
        void onClickingCompleted(int count);
    }

    private static final long PAUSE_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ClickCountListener listener;
    private int count;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            int c = count;
            count = 0;
            if (listener != null) listener.onClickingCompleted(c);
        }
    };

    /**
     * Each tap cancels the pending report and posts a new one, so three taps 200 ms apart report 3
     * once, 500 ms after the last.
     */
    public void addClick() {
        count++;
        handler.removeCallbacks(report);
        handler.postDelayed(report, PAUSE_MS);
    }

    public void setClickCountListener(ClickCountListener listener) {
        this.listener = listener;
    }
}
