/*
 * Shows a second-by-second countdown in a TextView and calls a listener when it ends. start posts
 * the same runnable once immediately and once for each following second. Each run shows and fades
 * the remaining count and decrements it, until a run finds zero, hides the text and notifies the
 * listener.
 */
package com.cylevel.desktop_android.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class CountdownTimer {

    private Handler handler = new Handler();
    private TextView textView;
    private int seconds;
    private int remainingSeconds;
    private Animation fadeAnimation;
    private OnFinishListener listener;

    public CountdownTimer(TextView textView, int seconds) {
        this.textView = textView;
        this.seconds = seconds;
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(1000);
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (remainingSeconds > 0) {
                textView.setText(remainingSeconds + "");
                textView.startAnimation(fadeAnimation);
                remainingSeconds--;
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onFinished(CountdownTimer.this);
                }
            }
        }
    };

    /**
     * Removing the runnable drops every pending tick, and the listener is not called.
     */
    public void clear() {
        handler.removeCallbacks(tickRunnable);
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    public void start() {
        handler.removeCallbacks(tickRunnable);
        textView.setText(seconds + "");
        textView.setVisibility(View.VISIBLE);
        remainingSeconds = seconds;
        handler.post(tickRunnable);
        // With seconds = 3, the runs at 0, 1 and 2 s show 3, 2 and 1, and the run at 3 s hides the
        // view and calls onFinished. With 0, the immediate run finishes at once.
        for (int i = 1; i <= seconds; i++) {
            handler.postDelayed(tickRunnable, i * 1000);
        }
    }

    /**
     * The new value only takes effect on the next start.
     */
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public interface OnFinishListener {
        void onFinished(CountdownTimer timer);
    }
}
