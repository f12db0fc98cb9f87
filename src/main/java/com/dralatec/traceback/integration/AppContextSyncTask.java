/*
 * When syncing is allowed, moves the context's pending events into its event queue, then tells the
 * context under its lock that this step is over, and then syncs the queue.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.SafeRunnable;

/**
 * Sync task for AppContext. 
 *
 */
final class AppContextSyncTask extends SafeRunnable {

    private AppContext appContext = null;

    AppContextSyncTask(AppContext appContext) {
        super();
        this.appContext = appContext;
    }

    @Override
    public final void safeRun() {
        // Read once, so the copy and the final sync follow the same decision.
        final boolean eligibleForSync = appContext.shouldSyncEvents();

        if (eligibleForSync) {
            for (SequencedEvent evt : appContext.pendingEvents) {
                appContext.eventQueue.add(evt);
            }
        }

        synchronized(appContext) {
            appContext.onPendingEventsQueued();
        }

        if (eligibleForSync) {
            appContext.syncEventQueue();
        }
    }


}
