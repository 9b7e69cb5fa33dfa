package com.bellaro.ApplaudeSounds;

import android.os.Handler;

/**
 * Runs a task every interval while running. The owner posts task once and sets running; each run
 * reposts itself until stop.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                tick.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
