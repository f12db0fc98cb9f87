/*
 * A Check, as polled by RetryScheduler, that looks for a ready cookie for the handler's ad hash.
 * When the cookie is found, it reads the cookie's JSON payload, reports a click for the stored
 * Activity, and one second later sets the ready cookie again on the main thread. All of this runs
 * while holding the handler's monitor, with the busy flag set. check returns false when no cookie
 * is present, so a poller tries again.
 */
package com.dralatec.traceback.integration;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ReadyRunnable implements InterstitialWebHandler.Check {
    private static int indexBase = -969076379;
    private static int charBase = -1555870098;
    private static byte[] encodedBytes = {};
    private static int parityLow = 0;
    private static int parityHigh = 1;

    final InterstitialWebHandler outer;
    private Activity activity;

    // Decodes a string from the encoded byte table; the parity counters only steer equivalent branches.
    private static String decodeString() {
        StringBuilder builder = new StringBuilder();
        int seed = parityHigh + 67;
        parityLow = seed % 128;
        short length = encodedBytes[indexBase + 969076379];
        if (length > 0) {
            seed = parityHigh + 39;
            parityLow = seed % 128;
            int index = indexBase + (length + 969076379 - 2);
            seed = parityHigh + 93;
            parityLow = seed % 128;
            index++;
            char c = (char) (1555870213 + charBase);
            builder.append(c);
            for (int i = 1; i < length; i++) {
                seed = parityLow + 107;
                parityHigh = seed % 128;
                c = (char) (((byte) (encodedBytes[index] - 57) ^ 0xffffffb3) + c);
                index--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    ReadyRunnable(InterstitialWebHandler outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public final boolean check() {
        boolean hasCookie;
        hasCookie = true;

        // Locking on the handler serializes this check with any other code that locks the same
        // handler object.
        synchronized (this.outer) {
            this.outer.busy = true;

            if (InterstitialWebHandler.hasReadyCookie(outer.adHash)) {
                // The payload is read under a key made of a fixed prefix followed by the ad hash.
                JSONObject json = InterstitialWebHandler.parseJsonPayload(InterstitialWebHandler.readCookie(decodeString().intern() + outer.adHash));
                outer.postClicked(json, activity);

                // Setting the cookie again is delayed by 1000 ms on the main looper, whichever
                // thread runs check.
                new Handler(Looper.getMainLooper()).postDelayed(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        InterstitialWebHandler.setReadyCookie(outer.adHash);
                    }
                }, 1000);

                this.outer.busy = false;
            } else {
                hasCookie = false;
            }
        }

        return hasCookie;
    }
}
