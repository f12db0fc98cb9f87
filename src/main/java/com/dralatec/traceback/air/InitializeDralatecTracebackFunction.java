/*
 * Passes the calling activity and the first two ActionScript arguments, read as strings, to
 * DralatecTraceback.initialize, then builds a true result for ActionScript. Each failure to read
 * the arguments is caught and logged through LogUtils, with text rebuilt by decodeString: wrong
 * type, invalid object, wrong thread or too few arguments. decodeString also rewrites guardCounter
 * from guardState, static fields shared with call.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;

/**
 * Initializes DralatecTraceback with the host activity and two string arguments. It still tries to
 * return true when initialization failed.
 */
public class InitializeDralatecTracebackFunction implements FREFunction {
    private static final byte[] encodedStrings = {74,-104,-116,-105,-27,1,3,2,12,14,-29,18,-1,-1,4,2,-1,-7,62,-58,-4,6,-10,12,9,-10,4,-16,22,70,-76,9,-14,13,-6,12,69,-68,-18,9,12,3,-16,2,84,-17,19,-79,16,-16,18,-11,9,-14,16,-12,0,72,13,-70,-7,-4,85,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,-11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,44,27,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,-8,83,-51,-29,18,-1,-1,4,2,-1,-7,35,-36,6,-10,12,9,-10,4,-16,22,32,-46,8,12,-16,12,-5,2,-44,1,4,-2,83,-70,3,-14,1,12,-4,8,72,-79,16,-16,18,-11,-5,58,27};
    private static int guardState = 0;
    private static int guardCounter = 0x1;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // retVal stays null unless newObject succeeds, and that null is what the wrong-thread path
        // returns.
        FREObject retVal = null;
        try {
            // Arguments are read in order, so a one-argument call reads args[0], then fails on
            // args[1] and never reaches initialize.
            DralatecTraceback.getInstance().initialize(
                    context.getActivity(),
                    args[0].getAsString(),
                    args[1].getAsString()
            );
        } catch (FRETypeMismatchException e) {
            LogUtils.LogError(decodeString(encodedStrings[56], encodedStrings[98], 42).intern(), decodeString(encodedStrings[5], (byte)(encodedStrings[112]+1), encodedStrings[56]).intern() + e.getLocalizedMessage());
        } catch (FREInvalidObjectException e) {
            LogUtils.LogError(decodeString(encodedStrings[56], encodedStrings[98], 42).intern(), decodeString(encodedStrings[5], (byte)(encodedStrings[112]+1), encodedStrings[56]).intern() + e.getLocalizedMessage());
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[56], encodedStrings[98], 42).intern(), decodeString(encodedStrings[5], (byte)(encodedStrings[112]+1), encodedStrings[56]).intern() + e.getLocalizedMessage());
        } catch (IndexOutOfBoundsException e) {
            String tag = decodeString(encodedStrings[56], encodedStrings[98], 42).intern();
            byte messageSeed = encodedStrings[56];
            LogUtils.LogError(tag, decodeString(messageSeed, messageSeed, (short)(messageSeed | 0x8b)).intern() + args.length);
        }
        try {
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            String tag = decodeString(encodedStrings[56], encodedStrings[98], 42).intern();
            byte messageSeed = encodedStrings[5];
            LogUtils.LogError(tag, decodeString(messageSeed, (byte)(messageSeed | 0x14), (short)(encodedStrings[93]+1)).intern() + e.getLocalizedMessage());
            return retVal;
        }
        // guardState is recomputed from guardCounter and kept within 0 to 127 by the modulo;
        // retVal is returned the same either way.
        int check = guardCounter + 49;
        guardState = check % 128;
        if (check % 2 != 0) {}
        return retVal;
    }

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(byte valueSeed, byte lengthSeed, int indexSeed) {
        byte[] source = encodedStrings;
        // Length is 60 - lengthSeed, the first byte is 83 - 14 * valueSeed, and table reads start
        // at 143 - indexSeed.
        int length = 60 - lengthSeed;
        byte[] items = new byte[length];
        int last = length - 1;
        int current = 83 - valueSeed * 14;
        // For example, the tag call passes indexSeed 42, so its reads start at position 101.
        int position = 143 - indexSeed;
        int index = 0;
        while (true) {
            items[index] = (byte) current;
            if (index == last) {
                return new String(items, 0);
            }
            index++;
            byte delta = source[position];
            // The parity of counter picks the starting branch. An even value starts inactive,
            // falls through to branch 87, and loops once more. An odd value starts directly at
            // case 32. Both cases apply the same step, current minus the table byte plus one, and
            // advance position.
            int counter = guardState + 51;
            // guardCounter is rewritten for every character after the first, so each decoded
            // string changes the state later calls start from.
            guardCounter = counter % 128;
            int branch = 0;
            int active;
            if (counter % 2 == 0) {
                active = 0;
            } else {
                branch = 32;
                active = 1;
            }
            while (true) {
                if (active != 0) {
                    switch (branch) {
                        case 32:
                            current = current - delta + 1;
                            position++;
                            break;
                        case 87:
                            current = current - delta + 1;
                            position++;
                            break;
                        default:
                            active = 0;
                            continue;
                    }
                    int check = guardState + 9;
                    guardCounter = check % 128;
                    if (check % 2 == 0) {}
                    break;
                }
                branch = 87;
                active = 1;
            }
        }
    }

}
