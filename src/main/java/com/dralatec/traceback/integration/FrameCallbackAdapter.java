/*
 * Adapts a FrameRunnable to Choreographer.FrameCallback, running it on each posted frame and
 * ignoring the frame time.
 */
package com.dralatec.traceback.integration;

import android.view.Choreographer;

final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    private FrameRunnable runnable;
    /* package */ FrameCallbackAdapter(FrameRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        runnable.run();
    }
}
