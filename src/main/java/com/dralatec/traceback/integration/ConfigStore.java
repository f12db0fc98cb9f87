/*
 * Keeps one process-wide set of settings: three host strings, a device id and a user id, each
 * built by decode when the instance is created, plus a session token that stays empty until
 * setSessionToken is called. The device id, user id and token can be replaced later through their
 * setters. The fields are plain and unsynchronized. buildQuery joins the device id, a fixed string
 * from decode and the caller's part, treating null as empty.
 */
package com.dralatec.traceback.integration;

import android.text.TextUtils;

/**
 * Holds the service hosts, the device id, the user id and the session token.
 */
public class ConfigStore {

    private static ConfigStore sInstance = null;

    private String baseHost = "";
    private String backupHost = "";
    private String fallbackHost = "";
    private String deviceId = "";
    private String sessionToken = "";
    private String userId = "";

    /**
     * (singleton)
     */
    public static ConfigStore getInstance() {
        // Locking the class on every call means threads racing on the first call still share one
        // instance.
        synchronized (ConfigStore.class) {
            if (sInstance == null) {
                sInstance = new ConfigStore();
            }
        }
        return sInstance;
    }

    private ConfigStore() {
        baseHost = decode(
            new int[]{},
            true,
            ""
        ).intern();
        backupHost = decode(
            new int[]{},
            true,
            ""
        ).intern();
        fallbackHost = decode(
            new int[]{},
            true,
            ""
        ).intern();
        deviceId = decode(
            new int[]{},
            false,
            ""
        ).intern();
        userId = decode(
                new int[]{},
                false,
                ""
        ).intern();
    }

    public final void setSessionToken(String newSessionToken) {
        sessionToken = newSessionToken;
    }

    public final boolean hasSessionToken() {
        // TextUtils.isEmpty is true for null and for "", so storing either of them makes this
        // false.
        return !TextUtils.isEmpty(sessionToken);
    }

    public final String buildQuery(String urlPart) {
        StringBuilder sb = new StringBuilder();

        // Example: device id "d1" and part "/x" give "d1", then the fixed string, then "/x". A
        // null part adds nothing.
        sb.append(deviceId == null ? "" : deviceId);
        sb.append(decode(
            new int[]{},
            true,
            ""
        ).intern());
        sb.append(urlPart == null ? "" : urlPart);

        return (sb.toString());
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(String newDeviceId) {
        deviceId = newDeviceId;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    public final String getBaseHost() {
        return (baseHost);
    }

    public final String getBackupHost() {
        return (backupHost);
    }

    public final String getFallbackHost() {
        return (fallbackHost);
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String newUserId) {
        userId = newUserId;
    }

    private static char charTable[] = new char[]{};
    private static int stepCounter = 0;
    private static int toggleCounter = 1;

    // Decodes an obfuscated string from a slice of the character table.
    private static String decode(int[] params, boolean reversed, String flags) {
        try {
            int step = stepCounter + 69;
            toggleCounter = step % 128;
            byte[] flagBytes = (step % 2 == 0 ?
                    flags.getBytes("")
                    : flags.getBytes("")
            );
            // params holds start, length, shift and rotation in that order, and start plus length
            // must stay inside charTable.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int shiftLeft = params[3];
            char[] string = charTable;
            char[] tempChars = new char[length];
            System.arraycopy(string, start, tempChars, 0, length);
            char[] result;
            if (flagBytes != null) {
                int flagStep = toggleCounter + 49;
                stepCounter = flagStep % 128;
                if (flagStep % 2 != 0) {
                }
                result = new char[length];
                char prev = 0;
                for (int i = 0; i < length; i++) {
                    int filler = stepCounter + 103;
                    toggleCounter = filler % 128;
                    // Each output char is twice the table char, plus one when its flag byte is 1,
                    // minus the previous output char, which starts at 0. Table chars 3 and 5 with
                    // flags 1 and 0 give 7, then 10 - 7 = 3. Because each char depends on the one
                    // before it, this step must run before any reordering.
                    if (flagBytes[i] == 1) {
                        result[i] = (char) ((tempChars[i] << 1) + 1 - prev);
                    } else {
                        result[i] = (char) ((tempChars[i] << 1) - prev);
                    }
                    prev = result[i];
                }
            } else {
                result = tempChars;
            }
            // Rotates left by shiftLeft. After that, the optional reversal and then the
            // subtraction of shift from every char follow in this fixed order.
            if (shiftLeft > 0) {
                char[] temp = new char[length];
                System.arraycopy(result, 0, temp, 0, length);
                System.arraycopy(temp, 0, result, length - shiftLeft, shiftLeft);
                System.arraycopy(temp, shiftLeft, result, 0, length - shiftLeft);
            }
            if (reversed) {
                char[] temp = new char[length];
                for (int i = 0; i < length; i++) {
                    temp[i] = result[length - i - 1];
                }
                result = temp;
            }
            if (shift > 0) {
                int g = toggleCounter + 37;
                stepCounter = g % 128;
                if (g % 2 != 0) {
                }
                for (int i = 0; i < length; i++) {
                    int filler = toggleCounter + 11;
                    stepCounter = filler % 128;
                    result[i] -= shift;
                }
            }
            return new String(result);
        } catch (Throwable e) {
            // Any failure, such as a slice outside the table, propagates unchanged.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves without being declared or
        // wrapped. The RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
