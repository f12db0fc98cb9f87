/*
 * A process-wide singleton that keeps two indexes: the filter lists per receiver, and the
 * ReceiverFilter entries per action. dispatchIntent looks up the entries for the intent's action,
 * tests each filter, queues the matches as one PendingDispatch and signals a DispatchHandler.
 * Delivery therefore happens later on the main looper, never inside dispatchIntent. Both indexes
 * and the pending queue are guarded by the filtersByReceiver monitor, which DispatchHandler also
 * takes while draining.
 */
package com.dralatec.traceback.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Dispatches intents to the receivers registered with it, matching them against their filters.
 */
public final class IntentDispatcher {

    private static final Object instanceLock = new Object();
    private static IntentDispatcher instance;
    /**
     * Also serves as the lock for every index and queue access in this class and in
     * DispatchHandler.
     */
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> filtersByReceiver = new HashMap<>();
    /**
     * Each filter's ReceiverFilter entry is listed under every action that filter names. Filters
     * with no actions never appear here and so can never match.
     */
    private final HashMap<String, ArrayList<ReceiverFilter>> receiversByAction = new HashMap<>();
    /**
     * Filled by dispatchIntent and emptied by DispatchHandler, under the same lock.
     */
    final ArrayList<PendingDispatch> pendingIntents = new ArrayList<>();
    /**
     * The application context, passed to every onReceive call.
     */
    final Context context;
    private final DispatchHandler handler;

    private IntentDispatcher(Context context) {
        this.context = context;
        // Bound to the main looper, so receivers always run on the main thread.
        handler = new DispatchHandler(this, context.getMainLooper());
    }

    public static IntentDispatcher getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                // Only the first call's context is used; later arguments are ignored. Taking the
                // application context keeps the singleton from holding a shorter-lived context.
                instance = new IntentDispatcher(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * One ReceiverFilter is shared by all of the filter's actions. Registering the same receiver
     * with two filters that match one intent delivers that intent to it twice.
     */
    public final void registerReceiver(LocalEventReceiver receiver, IntentFilter filter) {
        synchronized (filtersByReceiver) {
            ReceiverFilter newReceiverFilter = new ReceiverFilter(filter, receiver);
            ArrayList<IntentFilter> listFilterByReceiver = filtersByReceiver.get(receiver);
            if (null == listFilterByReceiver) {
                listFilterByReceiver = new ArrayList<>(1);
                filtersByReceiver.put(receiver, listFilterByReceiver);
            }

            listFilterByReceiver.add(filter);
            for (int i = 0; i < filter.countActions(); i++) {
                String actionName = filter.getAction(i);
                ArrayList<ReceiverFilter> listReceiversByAction =
                        receiversByAction.get(actionName);

                if (null == listReceiversByAction) {
                    listReceiversByAction = new ArrayList<>(1);
                    receiversByAction.put(actionName, listReceiversByAction);
                }

                listReceiversByAction.add(newReceiverFilter);
            }
        }
    }

    /**
     * Deletes the receiver's filter list, then removes every entry whose receiver is the same
     * object (==) from the list of each action those filters name. Action lists that become empty
     * are dropped.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (filtersByReceiver) {
            ArrayList<IntentFilter> filtersByReceiver = this.filtersByReceiver.remove(receiver);
            if (null == filtersByReceiver) {
                return;
            }

            for (int iFilter = 0; iFilter < filtersByReceiver.size(); iFilter++) {

                IntentFilter intentFilter = filtersByReceiver.get(iFilter);

                for (int iAction = 0; iAction < intentFilter.countActions(); iAction++) {

                    String currentAction = intentFilter.getAction(iAction);

                    ArrayList<ReceiverFilter> receiverFiltersByAction =
                            receiversByAction.get(currentAction);

                    if (null == receiverFiltersByAction) {
                        // The action may already be gone, removed while handling an earlier filter
                        // of the same receiver.
                        continue;
                    }

                    for (int iReceiverAndFilter = 0; iReceiverAndFilter < receiverFiltersByAction.size();
                         iReceiverAndFilter++) {

                        ReceiverFilter receiverFilter = receiverFiltersByAction
                                .get(iReceiverAndFilter);

                        if (receiverFilter.receiver == receiver) {
                            receiverFiltersByAction.remove(iReceiverAndFilter);
                            // Stepping back after a removal keeps the next element from being
                            // skipped. For example, removing A from [A, B, A]: index 0 removes A
                            // giving [B, A], the index returns to 0 and keeps B, then index 1
                            // removes the last A.
                            iReceiverAndFilter--;
                        }
                    }

                    if (receiverFiltersByAction.size() <= 0) {
                        receiversByAction.remove(currentAction);
                    }
                }
            }
        }
    }

    public final void unregisterAll() {
        synchronized (filtersByReceiver) {
            // Iterates over a copy of the map, because unregisterReceiver removes keys from the
            // live map and iterating its keySet directly would throw
            // ConcurrentModificationException. The nested lock is reentrant.
            Set<BroadcastReceiver> hashmapKey = new HashMap<>(filtersByReceiver).keySet();
            Iterator iterator = hashmapKey.iterator();
            while(iterator.hasNext()) {
                BroadcastReceiver receiver = (BroadcastReceiver) iterator.next();
                unregisterReceiver(receiver);
            }
        }
    }



    /**
     * Returns true only when at least one entry matched and the intent was queued. It returns
     * false when AppContext is disabled, when no entry is listed under the intent's action, or
     * when none match.
     */
    public final boolean dispatchIntent(Intent intent) {
        if (AppContext.getInstance().isDisabled()) {
            return false;
        }

        synchronized(filtersByReceiver){

            String action = intent.getAction();
            String resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            Uri dataUri = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();

            // FLAG_DEBUG_LOG_RESOLUTION on the intent turns on the verbose logging of each
            // matching step.
            final boolean debug = (intent.getFlags()
                    & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;

            if (debug) {
                Log.v(decodeString(21, 0, '\u98af').intern(),
                        decodeString(15, 21, '\0').intern() + resolvedType + decodeString(8, 36, '\u69dc').intern() + scheme + decodeString(11, 44, '\0').intern() + intent);
            }

            ArrayList<ReceiverFilter> resolvedReceivers =
                    receiversByAction.get(intent.getAction());

            if (null == resolvedReceivers) {
                return false;
            }

            if (debug) {
                Log.v(decodeString(21, 0, '\u98af').intern(), decodeString(13, 55, '\u7e1d').intern() + resolvedReceivers);
            }
            ArrayList<ReceiverFilter> receivers = null;

            for (int iReceiverFilter = 0; iReceiverFilter < resolvedReceivers.size(); iReceiverFilter++) {

                ReceiverFilter receiverFilter = resolvedReceivers.get(iReceiverFilter);

                if (debug) {
                    Log.v(decodeString(21, 0, '\u98af').intern(), decodeString(24, 68, '\u7982').intern() + receiverFilter.filter);
                }

                // The flag marks an entry already picked in this pass. An entry listed twice under
                // one action, from a filter that names the action twice, is therefore delivered
                // once.
                if (receiverFilter.matched) {
                    if (debug) {
                        Log.v(decodeString(21, 0, '\u98af').intern(), decodeString(31, 92, '\uccd9').intern());
                    }
                    continue;
                }

                // IntentFilter.match returns a non-negative match category on success and a
                // negative NO_MATCH_ constant otherwise; the last argument is its log tag.
                final int match = receiverFilter.filter.match(action, resolvedType,
                        scheme, dataUri,
                        categories, decodeString(21, 0, '\u98af').intern());

                if (match >= 0) {
                    if (debug)
                        Log.v(decodeString(21, 0, '\u98af').intern(),
                                decodeString(27, 123, '\0').intern() + Integer.toHexString(match));

                    if (null == receivers) {
                        receivers = new ArrayList<>();
                    }

                    receivers.add(receiverFilter);
                    receiverFilter.matched = true;
                } else if (debug) {
                    String reason;
                    switch (match) {
                        case IntentFilter.NO_MATCH_CATEGORY:
                            reason = decodeString(8, 156, '\ua18d').intern();
                            break;
                        case IntentFilter.NO_MATCH_ACTION:
                            reason = decodeString(6, 150, '\0').intern();
                            break;
                        case IntentFilter.NO_MATCH_DATA:
                            reason = decodeString(4, 164, '\0').intern();
                            break;
                        case IntentFilter.NO_MATCH_TYPE:
                            reason = decodeString(4, 168, '\0').intern();
                            break;
                        default:
                            reason = decodeString(14, 172, '\0').intern();
                            break;
                    }
                    Log.v(decodeString(21, 0, '\u98af').intern(),
                            decodeString(24, 186, '\0').intern() + reason);
                }
            }

            // The matched flags are cleared before returning, so they only hold state within a
            // single call.
            if (null != receivers) {
                for (int i = 0; i < receivers.size(); i++) {
                    receivers.get(i).matched = false;
                }

                PendingDispatch pendingDispatch =
                        new PendingDispatch(intent, receivers);

                pendingIntents.add(pendingDispatch);

                // At most one drain message is queued at a time; DispatchHandler empties the whole
                // queue when it runs, so one message is enough.
                if (!handler.hasMessages(DispatchHandler.MSG_DISPATCH_ONRECEIVE)) {
                    handler.sendEmptyMessage(DispatchHandler.MSG_DISPATCH_ONRECEIVE);
                }

                return true;
            }
        }
        return false;
    }

    private static char[] xorTable = {

    };

    private static long xorKey = -4609477293425654571L;

    // Decodes an obfuscated string from the XOR table.
    private static String decodeString(int length, int index, char advance) {
        // Builds length chars starting at offset index in xorTable. Each char is the table entry
        // XORed with the low 16 bits of xorKey multiplied by the char's position, and then with
        // advance.
        char b[] = new char[length];

        for (int i = 0; i < length; i++) {
            char c = (char)(xorTable[index + i] ^ (char)(xorKey * i) ^ advance);

            b[i] = c;
        }

        return new String(b);
    }

    /**
     * Pairs an intent with the list of entries it matched. dispatchIntent creates a new list for
     * each call.
     */
    final static class PendingDispatch {
        final Intent intent;
        final ArrayList<ReceiverFilter> receivers;

        PendingDispatch(Intent intent, ArrayList<ReceiverFilter> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    /**
     * Pairs one registered filter with its receiver. matched is scratch state that dispatchIntent
     * sets and clears while holding the lock.
     */
    final static class ReceiverFilter {
        final IntentFilter filter;
        final LocalEventReceiver receiver;
        boolean matched;

        /* package */
        ReceiverFilter(IntentFilter filter, LocalEventReceiver br) {
            this.filter = filter;
            this.receiver = br;
        }

        @Override
        public final String toString() {
            // The text is the receiver and the filter, each placed between decoded fixed pieces.
            final StringBuilder stringBuilder = new StringBuilder(128);

            stringBuilder.append(decodeReversed("").intern());
            stringBuilder.append(receiver);
            stringBuilder.append(decodeReversed("").intern());
            stringBuilder.append(filter);
            stringBuilder.append(decodeReversed("").intern());

            return stringBuilder.toString();
        }

        private static char[] decodeTable = {

        };

        private static int decodeShift = 58;

        private static boolean useDecodeTable = true;

        private static boolean useDefaultTable = true;

        private static int decodeIndex = 0;

        private static int decodeCounter = 1;

        // Decodes an obfuscated string by reading its bytes backwards through the decode table.
        private static String decodeReversed(String s) {
            try {
                decodeCounter = (decodeIndex + 69) % 128;

                byte[] bytes = s.getBytes("");

                char[] table = decodeTable;

                int indexShift = decodeShift;

                if (useDefaultTable) {
                    int max = bytes.length;
                    char b[] = new char[max];

                    for (int i = 0; i < max; i++) {
                        decodeIndex = (decodeCounter + 75) % 128;

                        // Reads the input bytes from last to first. Each byte, shifted by 127 into
                        // a non-negative index, selects a table entry, and decodeShift is
                        // subtracted from it.
                        b[i] = (char) (table[bytes[max - 1 - i] + 127] - indexShift);
                    }

                    return new String(b);
                }

                // No alternative table is ever set, so these paths end in a NullPointerException.
                if (useDecodeTable) {
                    decodeIndex = (decodeCounter + 119) % 128;
                }

                throw new NullPointerException();
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so a checked throwable passes through without
            // being declared. The RuntimeException return type lets callers write throw
            // rethrow(…).
            throw (T) thrown;
        }
    }
}
