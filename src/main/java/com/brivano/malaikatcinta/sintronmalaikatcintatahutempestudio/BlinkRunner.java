package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second, from start until stop, to make a view blink. */
public class BlinkRunner {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunner(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
