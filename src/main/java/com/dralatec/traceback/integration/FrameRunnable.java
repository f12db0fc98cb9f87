/*
 * Runs one frame of the FrameDispatcher loop: it calls onFrameChanged on each listener, then
 * schedules itself again while the app is in the foreground and the loop has not been stopped. On
 * API 16 and above, the next run comes from a Choreographer frame callback; below that, from a 50
 * ms delayed post.
 */
package com.dralatec.traceback.integration;

import android.os.Build;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.Iterator;

final class FrameRunnable extends SafeRunnable {
    private FrameDispatcher dispatcher;
    /* package */ FrameRunnable(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void safeRun() {

        // The list lock is held for the whole pass, so addListener and FrameRemover on other
        // threads wait until every listener has run.
        synchronized (dispatcher.listeners) {
            Iterator it = dispatcher.listeners.iterator();
            while (it.hasNext()) {
                FrameListener listener = (FrameListener) it.next();
                listener.onFrameChanged();
            }
        }

        synchronized (dispatcher) {
            if (AppContext.getInstance().getAppState().isForeground()) {
                synchronized (FrameDispatcher.class) {
                    if (FrameDispatcher.stopped) {
                        // A stopped loop stays marked as scheduled and is not posted again
                        return;
                    }
                }

                if (Build.VERSION.SDK_INT >= 16) {
                    // The adapter is created once per loop and reused for every later frame.
                    if (null == dispatcher.frameCallback) {
                        dispatcher.frameCallback = new FrameCallbackAdapter(this);
                    }

                    Choreographer.getInstance().postFrameCallback(dispatcher.frameCallback);
                } else {
                    dispatcher.handler.postDelayed(this, 50);
                }
            } else {
                // Clearing both fields here lets the next scheduleFrame call, such as the one made
                // on the foreground event, start a fresh loop.
                dispatcher.scheduled = false;
                dispatcher.frameCallback = null;
            }
        }
    }

}
