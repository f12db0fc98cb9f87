package com.dralatec.traceback.integration;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.android.tracker.Feature;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

import net.singular.sdk.Singular;

import org.json.JSONObject;

/**
 * Wrapper for the attribution sdks
 */
public abstract class AttributionSdkGateway {
    private static long stringKey = -8391770378129028569L;
    private static char[] encodedStrings = {};

    public static void initAttribution(Context context) {
        AttributionSdkGateway gateway;
        boolean adjustPresent;
        try {
            if (Prode.hasDirectSdkAccess()) {
                gateway = new DirectSdkClassLookup((byte) 0);
            } else
                gateway = new SdkClassLookup((byte) 0);
            if (gateway.isAppsFlyerPresent()) {
                AppsFlyerTracker.scheduleListenerHook(context);
            }
            adjustPresent = gateway.isAdjustPresent();
        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u018c').intern(), decodeString(30, 25, '\uaadc').intern(),
                    decodeString(14, 55, '\0').intern(), throwable);
            return;
        }

        if (adjustPresent) {
            try {
                AdjustAttributionTracker.requestAttribution();
            } catch (Throwable throwable) {
                IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u018c').intern(), decodeString(30, 25, '\uaadc').intern(),
                        decodeString(14, 55, '\0').intern(), throwable);
                return;
            }
        }

        try {
            if (gateway.isKochavaPresent()) {
                KochavaTracker.start();
            }

            if (gateway.isSingularPresent()) {
                AttributionHelper.initAttribution();
            }
        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u018c').intern(), decodeString(30, 25, '\uaadc').intern(),
                    decodeString(14, 55, '\0').intern(), throwable);
        }
    }

    public static void reportEvent(Context context, JSONObject eventValues) {
        try {
        AttributionSdkGateway gateway;
        if (Prode.hasDirectSdkAccess()) {
            gateway = new DirectSdkClassLookup((byte) 0);
        } else
            gateway = new SdkClassLookup((byte) 0);
            if (gateway.isAppsFlyerPresent()) {
                AppsFlyerTracker.addAppsFlyerUid(context,eventValues);
            }

        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\u018c').intern(), decodeString(26, 69, '\ud967').intern(),
                    decodeString(12, 95, '\0').intern(), throwable);
        }
    }

    private boolean isAppsFlyerPresent() {
        try {
            getAppsFlyerClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(23, 107, '\u0c51').intern());
            return true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(28, 130, '\u3234').intern());
            return false;
        }
    }

    private boolean isAdjustPresent() {
        try {
            getAdjustClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(20, 158, '\uf145').intern());
            return true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(25, 178, '\ufc62').intern());
            return false;
        }
    }

    private boolean isKochavaPresent() {
        try {
            getKochavaClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(21, 203, '\0').intern());
            return  true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(26, 224, '\ufe52').intern());
            return false;
        }
    }

    private boolean isSingularPresent() {
        try {
            getSingularClass();
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(22, 250, '\u3dfa').intern());
            return true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString(25, 0, '\u018c').intern(), decodeString(27, 272, '\0').intern());
            return false;
        }
    }

    // Decodes a string by XOR-ing the stored characters with a position-dependent key and a mask.
    private static String decodeString(int length, int offset, char mask) {
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            result[index] = (char) (int) (encodedStrings[offset + index] ^ index * stringKey ^ mask);
        }
        return new String(result);
    }

    protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;

    protected abstract Class getAdjustClass() throws ClassNotFoundException;

    protected abstract Class getKochavaClass() throws ClassNotFoundException;

    protected abstract Class getSingularClass() throws ClassNotFoundException;

    static class SdkClassLookup extends AttributionSdkGateway {
        private static char[] table = {};
        private static char gridWidth = '\u0006';
        private static int roundCounter = 0;
        private static int stepCounter = 1;

        private SdkClassLookup() {}

        SdkClassLookup(byte unused) {
            this();
        }

        @Override
        protected Class getAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName((byte) 21,
                    "",
                    26).intern());
        }

        @Override
        protected Class getAdjustClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName((byte) 7,
                    "",
                    21).intern());
        }

        @Override
        protected Class getKochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName((byte) 8,
                    "",
                    35).intern());
        }

        @Override
        protected Class getSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName((byte) 114,
                    "",
                    25).intern());
        }

        // Decodes a string encrypted pairwise with a grid cipher over the lookup table.
        private static String decodeClassName(byte shift, String encoded, int length) {
            char[] source = encoded.toCharArray();
            char[] lookup = table;
            char width = gridWidth;
            char[] result = new char[length];
            if (length % 2 != 0) {
                length--;
                result[length] = (char) (source[length] - shift);
            }
            if (length > 1) {
                for (int index = 0; index < length; index += 2) {
                    int step = roundCounter + 105;
                    stepCounter = step % 128;
                    char first = source[index];
                    char second = source[index + 1];
                    if (first == second) {
                        result[index] = (char) (first - shift);
                        result[index + 1] = (char) (second - shift);
                        continue;
                    }
                    int firstRow = first / width;
                    int firstColumn = first % width;
                    int secondRow = second / width;
                    int secondColumn = second % width;
                    if (firstColumn != secondColumn) {
                        if (firstRow != secondRow) {
                            result[index] = lookup[firstRow * width + secondColumn];
                            result[index + 1] = lookup[firstColumn + secondRow * width];
                        } else {
                            int firstShifted = (firstColumn + width - 1) % width;
                            int secondShifted = (secondColumn + width - 1) % width;
                            result[index] = lookup[firstShifted + firstRow * width];
                            result[index + 1] = lookup[secondShifted + secondRow * width];
                        }
                    } else {
                        int round = stepCounter + 37;
                        roundCounter = round % 128;
                        int firstShifted = (firstRow + width - 1) % width;
                        int secondShifted = (secondRow + width - 1) % width;
                        result[index] = lookup[firstShifted * width + firstColumn];
                        result[index + 1] = lookup[secondShifted * width + secondColumn];
                    }
                }
            }
            return new String(result);
        }
    }

    static final class DirectSdkClassLookup extends SdkClassLookup {
        private DirectSdkClassLookup() {
            super((byte) 0);
        }

        DirectSdkClassLookup(byte unused) {
            this();
        }

        @Override
        protected final Class getAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class getAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class getKochavaClass() throws ClassNotFoundException {
            return Feature.class;
        }

        @Override
        protected final Class getSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }
    }

}
