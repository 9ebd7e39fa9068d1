/*
 * Repeats a caller-supplied step on the main looper at a fixed interval. The step runs once on the
 * first post and then again every delayMillis. Clearing running, directly or through stop(), makes
 * the next run skip both the step and the repost, which ends the cycle.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step over and over on the main thread, every delayMillis, until stopped.
 * <p/>
 * The owner starts it by posting {@link #runnable} on {@link #handler} and setting
 * {@link #running}. That runnable runs the blink step and posts itself again while running is
 * set.
 */
public class DelayedBlinkRunner {
    public Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public boolean running;

    /**
     * The runnable to post: it runs the blink step and reposts itself.
     */
    public Runnable runnable;

    private final Runnable blink;

    public DelayedBlinkRunner(Runnable blink) {
        this.blink = blink;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // This is checked on every run, so a post already queued when running is cleared
                // does nothing.
                if (running) {
                    DelayedBlinkRunner.this.blink.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Removes the pending post and clears the running flag.
     */
    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
