/*
 * Delivers the app context's current state to its state listener, holding the listener's lock so
 * deliveries from different threads reach it one at a time.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.SafeRunnable;

/**
 * Hands the app context's current state to its state listener.
 */
final class AppContextNotifier extends SafeRunnable {

    private AppContext appContext = null;

    AppContextNotifier(AppContext appContext) {
        super();
        this.appContext = appContext;
    }

    @Override
    public final void safeRun() {
        synchronized(appContext.stateListener) {
            appContext.stateListener.onStateChanged(appContext.getCurrentState());
        }
    }


}
