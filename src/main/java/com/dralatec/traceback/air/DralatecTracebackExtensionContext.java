/*
 * Registers the native functions an AIR extension context exposes, logging a debug line on
 * creation, on the function request and on disposal. Every tag, message and function name is
 * rebuilt by the private decode routine from a start value plus deltas read from the shared byte
 * table, so the table and the seeds passed in must stay in step.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class DralatecTracebackExtensionContext extends FREContext {

    private static final byte[] encodedStrings = {127, -101, 73, 35, 1, 30, -33, 48, 12, 34, 1, -18, 62, 8, 4, 32, 4,
            21, 14, 11, 15, 13, 14, 4, -18, 48, 50, 26, 2, 18, -21, 55, 24, -67, 67, 45, -2, 17, 17, 12, 14, 17, 23,
            -23, 66, 11, 0, 24, 20, 5, 21, 14, -28, 59, 14, 21, 0, 34, 11, 20, 10, 26, 4, 7, 26, 12, 32, -6, -3, 43, 15,
            13, 14, 4, 2, 45, -2, 17, 17, 12, 14, 17, 23, -22, 62, 8, 4, 32, 4, 21, 14, 27, 14, 20, 16, 13, 18, -3, 32,
            10, 18, 18, 15, -1, 28, 21, 27, -30, 62, 8, 4, 32, 4, 21, 14, 13, 30, -31, 62, 8, 4, 32, 4, 21, 14, 20, 2,
            23, 17, 22, -2, -2, 28, 21, 27, -30, 62, 8, 4, 32, 4, 21, 14, 20, 25, 12, 14, 19, 1};
    /**
     * Not final: the tag of all three log calls is derived from it, so changing it changes that
     * tag everywhere.
     */
    private static int seed = 32;

    public DralatecTracebackExtensionContext() {
        String tag = decode((byte) seed, encodedStrings[9], (short) (seed | 0x5c));
        byte start = encodedStrings[94];
        byte length = encodedStrings[14];
        LogUtils.LogDebug(tag, decode(start, length, (short) (length | 0x30)));
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Uses the same tag arguments as the constructor and dispose, so all three calls log under
        // one tag.
        LogUtils.LogDebug(decode((byte) seed, encodedStrings[9], (short) (seed | 0x5c)),
                decode(encodedStrings[8], encodedStrings[49], encodedStrings[104]));

        // Four entries are put, each keyed by a decoded name; if decode ever gave the same name
        // twice, the later put would replace the earlier one in the HashMap.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put(decode(encodedStrings[60], encodedStrings[27], 84), new InitializeDralatecTracebackFunction());
        byte setDebugStart = encodedStrings[46];
        // The length is the start with the bits of 9 forced on, and the index seed in turn ORs
        // 0x82 into that length.
        byte setDebugLength = (byte) (setDebugStart | 9);
        functionMap.put(decode(setDebugStart, setDebugLength, (short) (setDebugLength | 0x82)), new SetDebugFunction());
        byte addTagsStart = encodedStrings[29];
        byte addTagsLength = encodedStrings[13];
        functionMap.put(decode(addTagsStart, addTagsLength, (short) (addTagsLength | 0x22)), new AddTagsFunction());
        functionMap.put(decode(encodedStrings[4], encodedStrings[19], encodedStrings[37]), new RemoveTagsFunction());

        return functionMap;
    }

    @Override
    public void dispose() {
        String tag = decode((byte) seed, encodedStrings[9], (short) (seed | 0x5c));
        byte start = encodedStrings[20];
        byte length = encodedStrings[46];
        // Here the length byte also serves as the index seed.
        LogUtils.LogDebug(tag, decode(start, length, length));
    }

    /**
     Decodes a string from encodedStrings, each byte built from the previous one plus a stored delta.
     */
    private static String decode(byte valueSeed, byte lengthSeed, int indexSeed) {
        // The string is seven bytes longer than lengthSeed; a lengthSeed below -6 leaves no first
        // slot and throws.
        int size = lengthSeed + 7;
        byte[] source = encodedStrings;
        byte[] result = new byte[size];
        int last = size - 1;
        // Deltas are read from 143 - indexSeed onward, so indexSeed must keep all size - 1 reads
        // inside encodedStrings.
        int index = 143 - indexSeed;
        int value = 115 - valueSeed;
        int position = 0;
        while (true) {
            // The int is cut to its low 8 bits, so a running value beyond a byte's range wraps
            // instead of failing.
            result[position] = (byte) value;
            if (position == last) {
                // Each byte becomes a char whose high byte is 0, so every char lies in 0 to 255.
                return new String(result, 0).intern();
            }
            byte delta = source[index];
            index++;
            // A delta of 15 repeats the previous byte, 16 adds one and 14 subtracts one.
            value = value + delta - 15;
            position++;
        }
    }
}
