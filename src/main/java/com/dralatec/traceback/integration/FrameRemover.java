/*
 * Removes one listener from a FrameDispatcher's list under the list's lock when run. It leaves the
 * scheduled flag alone, so a running frame loop keeps going.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

final class FrameRemover extends SafeRunnable {
    private FrameDispatcher dispatcher;
    private FrameListener listener;

    /* package */ FrameRemover(FrameDispatcher dispatcher, FrameListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public final void safeRun() {
        synchronized (dispatcher.listeners) {
            dispatcher.listeners.remove(listener);
        }
    }
}
