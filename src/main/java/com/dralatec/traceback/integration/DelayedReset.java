/*
 * Task that, if the handler has a Handler, clears all of that Handler's pending callbacks and
 * messages, and then resets the InterstitialWebHandler's state.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.SafeRunnable;

final class DelayedReset extends SafeRunnable {
    private InterstitialWebHandler outer;

    DelayedReset(InterstitialWebHandler outer) {
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        if (outer.handler != null) {
            outer.handler.removeCallbacksAndMessages(null);
        }
        InterstitialWebHandler.reset(outer);
    }
}
