/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

/**
 * One context of an extension. Status events go to the host that holds the context, which sets
 * itself as the listener; without one they are dropped, as the runtime drops events of a context
 * that ActionScript no longer listens to.
 */
public abstract class FREContext {

    /** The host's side of status events. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private volatile StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The activity that the host runs. */
    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }

    /** May be called from any thread; the event is handed on as it comes. */
    public void dispatchStatusEventAsync(String code, String level) {
        // The listener runs at once on the calling thread here, whereas the runtime queues the
        // event and delivers it to ActionScript later.
        StatusEventListener listener = statusEventListener;
        if (listener != null) {
            listener.onStatusEvent(this, code, level);
        }
    }
}
