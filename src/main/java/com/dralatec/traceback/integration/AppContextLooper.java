/*
 * Runs on its own thread, waiting on the app context's monitor and, on each wake-up, scheduling
 * one send of the context's pending events on the worker thread's handler. Each wake-up removes
 * whatever the handler still has queued before posting, so a burst of notifications becomes a
 * single send. The send is delayed 100 ms when the context asks for that. The context's lock
 * guards the handler field, the wait and the send itself, and an interrupt ends the loop through
 * onLooperInterrupted.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

/**
 * Waits for notifications on the app context and posts the sending of pending events to its handler.
 */
final class AppContextLooper extends SafeRunnable {

    /**
     * Shared with the posted send task and used as the lock for every step below.
     */
    final AppContext appContext;

    AppContextLooper(AppContext appContext) {
        super();
        this.appContext = appContext;
    }

    @Override
    public final void safeRun() {
        LogUtils.LogDebug(
            decodeString(16, 4, false, 215, "").intern(),
            decodeString(52, 36, true, 222, "").intern()
        );
        
        while (!Thread.currentThread().isInterrupted()) {
            try {
                synchronized(appContext) {
                    // wait releases the lock until another thread notifies the context; a spurious
                    // wake-up also runs the steps below and schedules a send.
                    appContext.wait();

                    if (appContext.handler == null) {
                        appContext.handler = AppContext.getWorkerThread().getHandler();
                        // With no handler yet, the loop goes back to waiting, so this notification
                        // is dropped and a later one tries again.
                        if (null == appContext.handler) {
                            continue;
                        }
                    }

                    // A send posted by an earlier wake-up that has not run yet is replaced, not
                    // doubled.
                    appContext.handler.removeCallbacksAndMessages(null);
                    appContext.handler.postDelayed(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            synchronized (appContext) {
                                appContext.sendPendingEvents();
                            }
                        }
                    }, appContext.shouldDelaySend() ? 100L : 0L);
                }
            } catch (InterruptedException ex) {
                LogUtils.LogError(
                    decodeString(16, 4, false, 215, "").intern(),
                    decodeString(63, 35, false, 223, "").intern()
                );

                synchronized(appContext) {
                    appContext.onLooperInterrupted();
                }
                // Returning is what stops the loop, because throwing InterruptedException cleared
                // the interrupt flag that the while condition checks.
                return;
            }
        }
    }

    /**
     * Subtracted from every char in decodeString after delta is added.
     */
    private static int shiftBase = 129;
    private static int stepCounter = 0;
    private static int toggleCounter = 1;

    // Decodes an obfuscated string by shifting, rotating and optionally reversing its characters.
    private static String decodeString(int length, int rotation, boolean reversed, int delta, String encoded) {
        int count = length;
        char source[] = encoded.toCharArray();
        char decoded[] = new char[count];
        int index = 0;
        for (;;) {
            if (index < count) {
                // The char arithmetic wraps within 16 bits, and encoded must hold at least length
                // chars.
                decoded[index] = ((char) ((source[index]) + delta));
                decoded[index] -= shiftBase;
                index++;
                int step = stepCounter + 109;
                toggleCounter = step % 128;
                if (step % 2 == 0) {

                }
            } else {
                break;
            }
        }
        // Rotates left by rotation: for length 5 and rotation 2, "abcde" becomes "cdeab". A
        // rotation above length makes arraycopy throw.
        if (rotation > 0) {
            int rotateStep = toggleCounter + 1;
            stepCounter = rotateStep % 128;
            if (rotateStep % 2 != 0) {

            }
            char rotated[] = new char[count];
            System.arraycopy(decoded, 0, rotated, 0, count);
            System.arraycopy(rotated, 0, decoded, count - rotation, rotation);
            System.arraycopy(rotated, rotation, decoded, 0, count - rotation);
        }
        if (reversed) {
            int reverseStep = stepCounter + 109;
            toggleCounter = reverseStep % 128;
            char reversedChars[] = new char[count];
            int reverseIndex = 0;
            for (;;) {
                if (reverseIndex < count) {
                    reversedChars[reverseIndex] = decoded[count - reverseIndex - 1];
                    reverseIndex++;
                } else {
                    break;
                }
            }
            decoded = reversedChars;
        }
        return (new String(decoded));
    }

}
