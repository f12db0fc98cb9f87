/*
 * Keeps a list of FrameListeners and, while the list is not empty, starts a per-frame loop on the
 * main thread by posting a FrameRunnable. The scheduled flag, guarded by this instance's monitor,
 * allows only one loop at a time. FrameRunnable clears the flag when the app is no longer in the
 * foreground, and the foreground event registered in the constructor starts the loop again.
 * stopFrameLoop sets a static flag that ends every loop at its next frame.
 */
package com.dralatec.traceback.integration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;

import org.json.JSONObject;

public class FrameDispatcher {

    /* package */ ArrayList listeners = new ArrayList<>();
    /* package */ Handler handler = new Handler();
    /* package */ boolean scheduled;
    /* package */ FrameCallbackAdapter frameCallback;

    FrameDispatcher() {
        Context context = AppContext.getInstance().getContext();
        DeviceInfo.registerListener(context, LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {

            @Override
            public final void onEvent(JSONObject event, Object... arguments) {
                scheduleFrame();
            }
        });
    }

    /* package */ static boolean stopped;

    public static synchronized void stopFrameLoop() {
        stopped = true;
    }

    /**
     * A listener already in the list is not added again, but the call still tries to start the
     * loop.
     */
    public final void addListener(FrameListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        scheduleFrame();
    }

    /**
     * Does nothing when there are no listeners or when a loop is already running.
     */
    private void scheduleFrame() {

        synchronized (listeners) {
            if (listeners.isEmpty()) {
                return;
            }
        }

        synchronized (this) {
            if (scheduled) {
                // Already scheduled
                return;
            }

            scheduled = true;
        }

        final FrameRunnable frameRunnable = new FrameRunnable(this);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(frameRunnable);
    }
}
