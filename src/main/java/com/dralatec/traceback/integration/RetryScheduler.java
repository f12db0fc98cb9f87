package com.dralatec.traceback.integration;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

/**
 * Polls a Check: each run calls check once. On failure it reposts itself after intervalMs until
 * maxAttempts retries have been made, then runs onExhausted if one was given. With maxAttempts 3,
 * the check runs at most four times.
 */
final class RetryScheduler extends SafeRunnable {
    private InterstitialWebHandler outer;
    private InterstitialWebHandler.Check checker;

    /**
     * attempts is never reset, so each instance can only go through one retry cycle.
     */
    private int attempts = 0;
    private int intervalMs;

    private SafeRunnable onExhausted;

    private int maxAttempts;

    RetryScheduler(InterstitialWebHandler outer, InterstitialWebHandler.Check checker, int attemptsMax, int interval, SafeRunnable exhausted) {
        this.outer = outer;
        this.checker = checker;
        this.maxAttempts = attemptsMax;
        this.intervalMs = interval;
        this.onExhausted = exhausted;
    }

    @Override
    public final void safeRun() {
        boolean ok = checker.check();
        if (!ok) {
            if (this.attempts < maxAttempts) {
                this.attempts++;
                // new Handler() binds to the current thread's looper, so retries run on whichever
                // thread first ran this task, and that thread must have a Looper.
                new Handler().postDelayed(this, intervalMs);
            } else if (onExhausted != null) {
                onExhausted.run();
            }
        }
    }
}
