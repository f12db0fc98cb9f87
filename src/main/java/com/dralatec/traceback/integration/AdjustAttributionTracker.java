/*
 * Reports the Adjust SDK's attribution once it becomes available. requestAttribution posts a check
 * to the main looper, and findAttribution reads the attribution by reflection. When the
 * attribution is found, its fields as a map and the adid go to AppContext.trackAttribution, and
 * mainHandler and attributionPoller are set to null. Otherwise attributionPoller is reposted every
 * 5000 ms while shouldRetry holds. A reflection failure clears shouldRetry, which ends the
 * polling.
 */
package com.dralatec.traceback.integration;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class AdjustAttributionTracker {

    /**
     * Main-looper handler used to reschedule attributionPoller, so every retry runs on the main
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void requestAttribution()
    {
        // Only the first check is posted here; later checks are handled by attributionPoller.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable()
        {
            @Override
            public final void safeRun()
            {
                try {
                    AdjustAttribution attribution = findAttribution();
                    if(attribution != null)
                    {
                            // The adid passed here may be null when Adjust.getAdid throws.
                            AppContext.getInstance().trackAttribution(decodeString(2, 57, '\u741e').intern(), attributionToMap(attribution), fetchAdid());

                            mainHandler = null;
                            attributionPoller = null;
                    }
                    else
                    {
                        // Takes the class lock because findAttribution writes shouldRetry under
                        // the same lock.
                        synchronized (AdjustAttributionTracker.class) {
                            if (shouldRetry) {
                                mainHandler.postDelayed(attributionPoller, 5000);
                            }
                        }
                    }
                } catch (Throwable e) {}
            }
        });
    }

    /**
     * Repeating check: each run either reports and stops, or reposts itself after 5000 ms while
     * shouldRetry is true.
     */
    private static SafeRunnable attributionPoller = new SafeRunnable() {
        @Override
        public final void safeRun() {
            try {
                AdjustAttribution attribution = findAttribution();
                if (attribution != null) {
                        AppContext.getInstance().trackAttribution(decodeString(2, 57, '\u741e').intern(), attributionToMap(attribution), fetchAdid());

                        mainHandler = null;
                        attributionPoller = null;
                } else{
                    synchronized (AdjustAttributionTracker.class) {
                        if(shouldRetry) {
                            mainHandler.postDelayed(attributionPoller, 5000);
                        }
                    }
                }
            } catch (Throwable e) {}
        }
    };

    /**
     * Returns Adjust's adid, or null after reporting the thrown error through IntegrationUtils.
     */
    private static String fetchAdid() {
        String adid;
        try {
            adid = Adjust.getAdid();
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString(24, 0, '\u48a1').intern(),
                    decodeString(24, 24, '\uae4f').intern(),
                    decodeString(9, 48, '\0').intern(),
                    e);

            adid = null;
        }
        return adid;
    }

    /**
     * Maps each declared field name of the attribution to its value, skipping null values; a
     * non-String value fails the cast and is dropped by the catch, so fields a = "x" and b = null
     * give {a=x}.
     */
    private static HashMap attributionToMap(AdjustAttribution att) {
        HashMap<String, String> res = new HashMap<String, String>();

        for(Field field : att.getClass().getDeclaredFields() ) {
            try {
                if(field.get(att) != null) {
                    res.put(field.getName(), (String) field.get(att));
                }
            } catch (Exception e) {}
        }

        return res;
    }

    /**
     * Starts true and is set false only after a reflection failure; it is read and written under
     * the class lock.
     */
    private static boolean shouldRetry = true;
    /**
     * Takes the first ActivityHandler-typed field of Adjust's default instance, then the first
     * AdjustAttribution-typed field of that handler; null means not yet available, so polling
     * continues.
     */
    private static AdjustAttribution findAttribution()
    {
        try {
            Field activityHandlerField = IntegrationUtils.getFirstFieldOfType(Adjust.getDefaultInstance(), ActivityHandler.class);
            activityHandlerField.setAccessible(true);
            ActivityHandler activityHandler = (ActivityHandler) activityHandlerField.get(Adjust.getDefaultInstance());
            // A null handler is not treated as a failure, so retries stay enabled.
            if(activityHandler == null)
            {
                return null;
            }

            Field attributionField = IntegrationUtils.getFirstFieldOfType(activityHandler, AdjustAttribution.class);
            attributionField.setAccessible(true);

            return (AdjustAttribution) attributionField.get(activityHandler);
        }
        catch(Throwable e)
        {
            synchronized (AdjustAttributionTracker.class) {
                shouldRetry = false;
            }
        }


        return null;
    }

    private static long xorKey = -1488603499611083002L;
    private static char[] encodedChars = new char[]{
    };

    // Decodes an obfuscated string constant.
    private static String decodeString(int length, int offset, char key) {
            // Character k is encodedChars[offset + k] XORed with the low 16 bits of xorKey * k and
            // with key, reading length chars from offset.
            char[] res = new char[length];
            for(int k = 0; k < res.length; ++k) {
                res[k] = (char) (encodedChars[offset + k] ^ (xorKey * k) ^ key);
            }
            return new String(res);
        }

}
