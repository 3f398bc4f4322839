/*
 * Wraps the given step in a runnable that runs it and then, while running is true, posts itself
 * again on the main-thread handler after intervalMillis, so one post keeps the blink going until
 * running is cleared or the task is removed.
 */
package uk.dralarix.donmoen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every intervalMillis while running is set; the screen uses it
 * to blink the elapsed time of a paused track. Post task to start, remove it to stop.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                // running is read after the step has run, so a step that clears it ends the chain
                // without another post.
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
