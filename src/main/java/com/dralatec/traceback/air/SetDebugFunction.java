/*
 * Sets LogUtils.logDebug from the first ActionScript argument read as a boolean, then returns a
 * true result to ActionScript. Labelled blocks route control. An argument failure logs an error
 * and breaks out of createResult to a second attempt at building the result; the failures are
 * wrong type, invalid object, wrong thread and no argument. A failure to build the result breaks
 * to logFailure, which logs it and returns null. decodeString supplies the error text and rewrites
 * guardCounter from guardState on each character.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;

public class SetDebugFunction implements FREFunction {
    private static final byte[] encodedStrings = {49,-95,-83,-82,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,-8,83,-50,-17,-14,49,-32,4,-18,15,34,-46,8,12,-16,12,-5,2,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,-11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,44,27,-34,9,19,-30,12,-2,-6,70,-61,-2,9,36,-32,4,-18,15,72,-76,9,-14,13,-6,12,69,-68,-18,9,12,3,-16,2,84,-16,18,-79,16,-16,18,-11,9,-14,16,-12,71,13,-70,-7,-4,85,-44,1,4,-2,83,-70,3,-14,1,12,-4,8,72,-79,16,-16,18,-11,-5,58,27};
    private static int guardState = 0;
    private static int guardCounter = 0x1;
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        int defaultBranch = 0;
        FREObject retVal = null;
        // e is assigned on both paths that reach the code after logFailure, so the final log
        // always has an exception to report.
        FREWrongThreadException e;
        logFailure: {
            createResult: {
                try {
                    // With no argument this throws ArrayIndexOutOfBoundsException, caught below as
                    // IndexOutOfBoundsException; on any failure logDebug keeps its previous value.
                    LogUtils.logDebug = args[0].getAsBool();
                } catch (FRETypeMismatchException error) {
                    String tag = decodeString((byte)-encodedStrings[12], (byte)118, encodedStrings[7]).intern();
                    byte messageSeed = encodedStrings[62];
                    LogUtils.LogError(tag, decodeString(messageSeed, messageSeed, messageSeed).intern() + error.getLocalizedMessage());
                    break createResult;
                } catch (FREInvalidObjectException error) {
                    String tag = decodeString((byte)-encodedStrings[12], (byte)118, encodedStrings[7]).intern();
                    byte messageSeed = encodedStrings[62];
                    LogUtils.LogError(tag, decodeString(messageSeed, messageSeed, messageSeed).intern() + error.getLocalizedMessage());
                    break createResult;
                } catch (FREWrongThreadException error) {
                    String tag = decodeString((byte)-encodedStrings[12], (byte)118, encodedStrings[7]).intern();
                    byte messageSeed = encodedStrings[62];
                    LogUtils.LogError(tag, decodeString(messageSeed, messageSeed, messageSeed).intern() + error.getLocalizedMessage());
                    break createResult;
                } catch (IndexOutOfBoundsException error) {
                    // The message ends with args.length, which is 0 when ActionScript passed
                    // nothing.
                    LogUtils.LogError(decodeString((byte)-encodedStrings[12], (byte)118, encodedStrings[7]).intern(), decodeString((byte)(encodedStrings[72]+1), encodedStrings[0], encodedStrings[5]).intern() + args.length);
                    break createResult;
                }
                int check = guardCounter + 33;
                guardState = check % 128;
                // The parity of guardCounter + 33 decides which newObject call runs. With the
                // initial guardCounter of 1 the sum is 34, which is even, so the switch breaks and
                // control falls to the call after createResult. An odd sum returns from the call
                // inside. Both return true.
                switch(check % 2 == 0 ? 1 : defaultBranch) {
                    case 1:
                        break;
                    default:
                        try {
                            return FREObject.newObject(true);
                        } catch (FREWrongThreadException error) {
                            e = error;
                            break logFailure;
                        }
                }
            }
            try {
                return FREObject.newObject(true);
            } catch (FREWrongThreadException error) {
                e = error;
            }
        }
        String tag = decodeString((byte)-encodedStrings[12], (byte)118, encodedStrings[7]).intern();
        byte messageSeed = encodedStrings[70];
        LogUtils.LogError(tag, decodeString(messageSeed, (byte)(messageSeed | 0x46), encodedStrings[62]).intern() + e.getLocalizedMessage());
        // retVal is still null here, so a failed result creation returns null to ActionScript.
        return retVal;
    }

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(byte lengthSeed, byte indexSeed, int valueSeed) {
        byte[] source = encodedStrings;
        // Length is lengthSeed + 22, the first byte is 7 * valueSeed + 69, and table reads
        // start at 122 - indexSeed.
        int length = lengthSeed + 22;
        byte[] items = new byte[length];
        int current = valueSeed * 7 + 69;
        int offset = 122 - indexSeed;
        int index = 0;
        while (true) {
            int next = index + 1;
            items[index] = (byte) current;
            if (next == length) {
                return new String(items, 0);
            }
            byte delta = source[offset];
            // guardCounter is derived from guardState on each character after the first; the
            // characters produced do not depend on it.
            int counter = guardState + 71;
            guardCounter = counter % 128;
            if (counter % 2 == 0) {}
            offset++;
            // Each character is the previous one plus one minus the table byte, kept as an int and
            // narrowed only when stored.
            current = current - delta + 1;
            index = next;
        }
    }

}
