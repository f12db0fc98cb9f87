/*
 * Delivers intents queued by IntentDispatcher to their matched receivers, on the looper passed in
 * (IntentDispatcher passes its context's main looper). One MSG_DISPATCH_ONRECEIVE message drains
 * the whole pendingIntents queue. Draining happens in rounds: each round copies and clears the
 * queue under the filtersByReceiver lock, then calls onReceive with the lock released.
 */
package com.dralatec.traceback.integration;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class DispatchHandler extends Handler {
    static final int MSG_DISPATCH_ONRECEIVE = 1;
    private IntentDispatcher dispatcher;
    /* package */ DispatchHandler(IntentDispatcher dispatcher, Looper looper) {
        super(looper);
        this.dispatcher = dispatcher;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DISPATCH_ONRECEIVE:
                // Loops until the queue is empty, so intents queued while receivers run, including
                // ones they dispatch themselves, are delivered within the same message. The only
                // exit is the return below, so this case never falls through to default.
                while (true) {

                    IntentDispatcher.PendingDispatch[] pendingDispatches;
                    // This is the same monitor dispatchIntent holds while appending, so the copy
                    // and clear cannot interleave with an append.
                    synchronized (dispatcher.filtersByReceiver) {
                        int count = dispatcher.pendingIntents.size();
                        if (count <= 0) {
                            return;
                        }

                        pendingDispatches =
                                new IntentDispatcher.PendingDispatch[count];
                        dispatcher.pendingIntents.toArray(pendingDispatches);
                        dispatcher.pendingIntents.clear();
                    }

                    for (int i = 0; i < pendingDispatches.length; i++) {
                        IntentDispatcher.PendingDispatch pendingDispatch = pendingDispatches[i];
                        for (int receiverIndex = 0; receiverIndex < pendingDispatch.receivers.size();
                             receiverIndex++) {
                            IntentDispatcher.ReceiverFilter receiverFilter =
                                    pendingDispatch.receivers.get(receiverIndex);

                            LocalEventReceiver broadcastReceiver =
                                    receiverFilter.receiver;

                            // Called without holding the lock, so other threads can register or
                            // dispatch while receivers run.
                            broadcastReceiver.onReceive(dispatcher.context, pendingDispatch.intent);
                        }
                    }
                }
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
