/*
 * Serves as the AIR native extension entry point: the runtime calls initialize, then createContext
 * for each context it needs, and dispose when shutting down. Each of these writes a debug log line
 * through LogUtils, with tag and message rebuilt by decodeString. createContext also returns a new
 * DralatecTracebackExtensionContext on every call, ignoring contextType.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.dralatec.traceback.LogUtils;

public class DralatecTracebackExtension implements FREExtension {
    private static final byte[] encodedStrings = {62,16,-20,96,11,15,13,14,4,-18,48,50,26,2,18,-21,55,24,-67,67,45,-2,17,17,12,14,17,23,-23,66,11,0,24,20,5,21,14,20,25,12,14,19,1,20,10,26,4,7,26,12,32,-6,30,2,11,34,0,-19,59,14,21,0,34,11};
    /**
     * flags is masked and shifted to derive decodeString seeds, so changing it changes the log
     * text produced.
     */
    private static int flags = 0xbe;

    @Override
    public void initialize() {
        LogUtils.LogDebug(decodeString(encodedStrings[31], encodedStrings[31], (byte)-encodedStrings[42]).intern(), decodeString((byte)(flags&8), (byte)(flags&0x57), (byte)(flags&0x67)).intern());
    }

    @Override
    public FREContext createContext(String contextType) {
        LogUtils.LogDebug(decodeString(encodedStrings[31], encodedStrings[31], (byte)-encodedStrings[42]).intern(), decodeString(encodedStrings[47], encodedStrings[1], (byte)(flags>>>0x2)).intern());
        // A new context object is created per call; no instance is cached or reused here.
        return new DralatecTracebackExtensionContext();
    }

    @Override
    public void dispose() {
        LogUtils.LogDebug(decodeString(encodedStrings[31], encodedStrings[31], (byte)-encodedStrings[42]).intern(), decodeString((byte)(encodedStrings[44]-0x1), encodedStrings[22], encodedStrings[50]).intern());
    }

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(byte lengthSeed, int valueSeed, int indexSeed) {
        byte[] source = encodedStrings;
        // Length is 34 - 3 * lengthSeed and the first byte is valueSeed + 83. The offset is
        // incremented before the first read, so reads start at indexSeed + 5.
        int length = 34 - lengthSeed * 3;
        byte[] items = new byte[length];
        int last = length - 1;
        int current = valueSeed + 83;
        int offset = indexSeed + 4;
        int index = 0;
        while (true) {
            offset++;
            items[index] = (byte) current;
            if (index == last) {
                return new String(items, 0);
            }
            byte delta = source[offset];
            index++;
            // Each step adds the table byte and subtracts 15; the running int is narrowed to a
            // byte only when stored.
            current = current + delta - 15;
        }
    }
}
