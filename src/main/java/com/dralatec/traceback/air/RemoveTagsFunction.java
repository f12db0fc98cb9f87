/*
 * Forwards an ActionScript call to DralatecTraceback.removeTags. When at least one argument is
 * present, args[0] is converted from an AIR array to a string list by TagsUtils and removed; with
 * no arguments that step is skipped. A true result is then created. If that fails on the wrong
 * thread, the error is logged with decodeString text and null is returned. call and decodeString
 * both update the static guardState and guardCounter fields.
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
 * AIR native function that removes the tags in args[0] from DralatecTraceback and returns true.
 */
public class RemoveTagsFunction implements FREFunction {
    private static final byte[] encodedStrings = {119,104,-125,6,5,1,3,2,12,34,-32,-34,-10,14,-2,37,-39,-8,83,-49,-18,-7,-1,-6,18,18,-12,-5,-11,46,-46,8,12,-16,12,-5,2,-44,1,4,-2,83,-66,-14,14,5,-18,12,-4,8,72,-37,-11,14,-9,-18,-7,6,3,-16,85,-81,14,-14,0,4,5,79,-85,22,-10,-8,17,44,27};
    private static int guardState = 0;
    private static int guardCounter = 0x1;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // No arguments gives case 5 and skips removal; otherwise the inner switch runs, and its
        // two cases, chosen by the parity of guardState + 77, make the same removeTags call.
        switch(args.length > 0 ? 31 : 5) {
            case 5:
                break;
            default:
                {
                    int next = guardState + 77;
                    guardCounter = next % 128;
                    switch(next % 2 == 0 ? 55 : 39) {
                        case 39:
                            // The cast to FREArray is unchecked, so a non-array first argument
                            // throws ClassCastException out of call.
                            DralatecTraceback.getInstance().removeTags(TagsUtils.freArrayToStringList(
                                    ((FREArray) args[0])
                            ));
                            break;
                        default:
                            DralatecTraceback.getInstance().removeTags(TagsUtils.freArrayToStringList(
                                    ((FREArray) args[0])
                            ));
                            break;
                    }
                    break;
                }
        }
        FREObject retVal;
        try {
            retVal = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            byte tagSeed = encodedStrings[5];
            String tag = decodeString(tagSeed, tagSeed, encodedStrings[64]).intern();
            byte messageSeed = encodedStrings[64];
            LogUtils.LogError(tag, decodeString(messageSeed, messageSeed, encodedStrings[5]).intern() + e.getLocalizedMessage());
            return null;
        }
        // guardState is derived from guardCounter and held within 0 to 127 by the modulo; the
        // returned value does not depend on it.
        int check = guardCounter + 67;
        guardState = check % 128;
        if (check % 2 != 0) {}
        return retVal;
    }

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(short indexSeed, int lengthSeed, short valueSeed) {
        // Length is 39 - 5 * lengthSeed, and the first byte is 83 - 14 * valueSeed.
        int length = 39 - lengthSeed * 5;
        int offset = 36 - indexSeed * 33;
        byte[] source = encodedStrings;
        byte[] items = new byte[length];
        int current = 83 - valueSeed * 14;
        int index = 0;
        while (true) {
            // The offset is incremented before the first read, so the first table byte used sits
            // at 37 - 33 * indexSeed.
            offset++;
            int next = index + 1;
            items[index] = (byte) current;
            if (next == length) {
                return new String(items, 0);
            }
            byte delta = source[offset];
            // guardState is rewritten for every character after the first, so each decodeString
            // call changes the state the next call starts from.
            int counter = guardCounter + 29;
            guardState = counter % 128;
            if (counter % 2 != 0) {}
            // Each character equals the previous one plus one minus the table byte, computed as an
            // int and narrowed only when stored.
            current = current - delta + 1;
            index = next;
        }
    }

}
