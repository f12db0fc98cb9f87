/*
 * Requests attribution data from the Singular SDK on the main thread, but only after reading, by
 * reflection, a boolean static field of Singular and finding it true. initAttribution makes one
 * attempt right away and then always calls scheduleRetry, which makes another attempt five seconds
 * later. The two runnables share two static fields: attributionAttempted gates the delayed
 * attempt, and retryCount bounds how often a failing delayed attempt is reposted.
 */
package com.dralatec.traceback.integration;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;

import net.singular.sdk.Singular;

public final class AttributionHelper {
    /**
     * Set only after a reflective read completes. If the first attempt throws before that point,
     * it stays false and the delayed attempt returns at once.
     */
    private static boolean attributionAttempted = false;
    /**
     * Retry attribution up to 20 times
     */
    private static int retryCount = 0;

    public static void initAttribution() {
        // A Handler on the main looper makes the attempt run on the UI thread, whatever thread
        // calls initAttribution.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    Class<?> singularClass = Singular.class;

                    Field isInitAttemptedField =
                            IntegrationUtils.getFirstFieldOfType(singularClass, boolean.class);

                    // setAccessible lets the field be read even when it is not public.
                    isInitAttemptedField.setAccessible(true);

                    // For a static field, Field.get ignores its argument, so passing the field's
                    // name still reads the class-level value.
                    boolean isInitAttempted =
                            (boolean) isInitAttemptedField.get(isInitAttemptedField.getName());

                    attributionAttempted = true;

                    if (isInitAttempted) {
                        Singular.getAttributionData(new AttributionCallback());
                    }
                } catch (Throwable throwable) {
                    // Every Throwable is logged and swallowed here, so control always reaches
                    // scheduleRetry below.
                    LogUtils.LogDebug(decodeString(26, 0, '\0').intern(), decodeString(29, 26, '\u7545').intern() + throwable.getLocalizedMessage());
                }

                // Runs after both success and failure, so one delayed attempt is always posted.
                scheduleRetry();
            }
        });
    }

    /**
     * Posts a single attempt 5000 ms ahead on the main looper. It reposts itself only when that
     * attempt fails with a RuntimeException.
     */
    public static void scheduleRetry() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (!attributionAttempted) {
                    return;
                }

                try {
                    // Counts every run that passes the flag check, including successful ones.
                    retryCount++;

                    try {
                        Class<?> singularClass = Singular.class;

                        Field isInitAttemptedField =
                                IntegrationUtils.getFirstFieldOfType(singularClass,
                                        boolean.class);

                        isInitAttemptedField.setAccessible(true);

                        boolean isInitAttempted =
                                (boolean) isInitAttemptedField.get(isInitAttemptedField.getName());

                        attributionAttempted = true;

                        if (isInitAttempted) {
                            Singular.getAttributionData(new AttributionCallback());
                        }
                    } catch (Throwable throwable) {
                        LogUtils.LogDebug(decodeString(26, 0, '\0').intern(),
                                decodeString(29, 26, '\u7545').intern() + throwable
                                        .getLocalizedMessage());
                        // Only RuntimeExceptions go on to the outer catch, where rescheduling is
                        // decided. Errors and checked throwables end the attempt after being
                        // logged.
                        if (throwable instanceof RuntimeException) {
                            throw (RuntimeException) throwable;
                        }
                    }
                } catch (Exception e) {
                    if (!(e instanceof RuntimeException)) {
                        return;
                    }

                    // Give up after 20 attempts
                    if (retryCount < 20) {
                        // A Handler built without a looper binds to the current thread's looper.
                        // That is the main looper here, since this code runs from a main-looper
                        // post.
                        Handler scheduleHandler = new Handler();
                        // Reposts this same runnable, so retryCount and the flag check apply on
                        // every later run.
                        scheduleHandler.postDelayed(this, 5000);
                    }
                }
            }
        }, 5000);
    }

    private static char[] decodeTable = {

    };

    private static long decodeKey = 6769472636560587592L;

    // Decodes an obfuscated string from the XOR table.
    private static String decodeString(int length, int index, char advance) {
        // Builds length chars starting at offset index in decodeTable. Each char is the table
        // entry XORed with the low 16 bits of decodeKey multiplied by the char's position, and
        // then with advance.
        char b[] = new char[length];

        for (int i = 0; i < length; i++) {
            char c = (char)(decodeTable[index + i] ^ (char)(decodeKey * i) ^ advance);

            b[i] = c;
        }

        return new String(b);
    }
}
