/*
 * Bridges an ActionScript call to DralatecTraceback.addTags: the first argument, an AIR array, is
 * turned into a list of strings by TagsUtils and passed on. With no arguments the tag step is
 * skipped. A boolean result object is built afterwards in both cases. If creating it fails with a
 * wrong-thread error, that error is logged through LogUtils with text rebuilt by decodeString, and
 * null is returned.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecTraceback;

/**
 * AIR native function that adds the tags in args[0] to DralatecTraceback and returns true to
 * ActionScript.
 */
public class AddTagsFunction implements FREFunction {
    private static final byte[] encodedStrings = {113,124,-68,-13,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,-11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,44,27,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,-8,83,-32,-34,1,17,-12,-5,-11,46,-46,8,12,-16,12,-5,2};
    private static int guardState = 1;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        int defaultBranch = 1;
        // No arguments selects case 28 and skips tagging; any argument count above zero reaches
        // the inner switch, whose two branches make the same addTags call.
        switch(args.length > 0 ? 8 : 28) {
            case 28:
                break;
            default:
                switch((guardState + 99) % 2 != 0 ? 0 : defaultBranch) {
                    case 1:
                        // args[0] must be an AIR array; the cast is unchecked, so any other object
                        // makes call throw ClassCastException.
                        DralatecTraceback.getInstance().addTags(TagsUtils.freArrayToStringList(
                                ((FREArray) args[0])
                        ));
                        break;
                    default:
                        DralatecTraceback.getInstance().addTags(TagsUtils.freArrayToStringList(
                                ((FREArray) args[0])
                        ));
                        break;
                }
                break;
        }
        FREObject retVal;
        try {
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decodeString(encodedStrings[31], encodedStrings[5], encodedStrings[31]).intern(), decodeString(encodedStrings[5], encodedStrings[31], encodedStrings[5]).intern() + e.getLocalizedMessage());
            // ActionScript receives no value when the result object could not be created.
            return null;
        }
        if ((guardState + 67) % 2 != 0) {}
        return retVal;
    }

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(byte indexSeed, byte lengthSeed, short valueSeed) {
        byte[] source = encodedStrings;
        // Length is 39 - 8 * lengthSeed, the first byte is 83 - 14 * valueSeed, and table
        // reads start at 42 - 38 * indexSeed. Each later byte is the previous one minus the table
        // byte plus one.
        int length = 39 - (lengthSeed << 3);
        byte[] items = new byte[length];
        int current = 83 - valueSeed * 14;
        int offset = 42 - indexSeed * 38;
        int index = 0;
        while (true) {
            int next = index + 1;
            items[index] = (byte) current;
            if (next == length) {
                // This String constructor sets each char's high byte to 0 and its low byte to the
                // stored byte, taken unsigned.
                return new String(items, 0);
            }
            // current is an int and can leave byte range; only the cast when storing wraps it to
            // the low eight bits.
            current = current - source[offset] + 1;
            offset++;
            index = next;
        }
    }
}
