/*
 * Counts down on the main thread by posting one Runnable again every second. start resets the
 * count from setSeconds and first removes any pending tick, so one instance never runs two counts
 * at once.
 */
package com.jalbeno.screenrecorder.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Shows the seconds left in a TextView, one a second, then calls the listener.
 */
public class CountDown {

    public interface CountDownListener {
        void onFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private final CountDownListener listener;
    private int seconds;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With zero or fewer seconds, start calls the listener at once on the calling thread,
            // with no text shown.
            if (secondsLeft <= 0) {
                listener.onFinish();
                return;
            }
            // Shows the value and then decrements it. With 3 seconds it shows 3, 2 and 1 a second
            // apart, then calls the listener a second after 1.
            textView.setText(String.valueOf(secondsLeft--));
            handler.postDelayed(this, 1000);
        }
    };

    public CountDown(TextView textView, CountDownListener listener) {
        this.textView = textView;
        this.listener = listener;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void start() {
        stop();
        secondsLeft = seconds;
        tick.run();
    }

    /**
     * Cancels a running count down without calling the listener.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
