/*
 * Turns an array handed over by the AIR runtime into a Java list of strings, logging each runtime
 * failure under a tag and message that the private decode routine rebuilds from this class's own
 * byte table.
 */
package com.dralatec.traceback.air;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TagsUtils {
    private static final byte[] encodedStrings = {53, 19, 116, -46, 2, -2, 0, -1, 9, 31, -35, -37, -13, 11, -5, 34,
            -42, -11, 80, -54, -15, -8, 16, -33, 9, -5, -9, -47, -2, 1, -5, 80, -69, -14, -1, -10, 15, -15, -4, 9, -7,
            5, 69, -40, -14, 11, 2, -51, -2, 15, -26, 87, -86, 3, 77, -46, -31, -12, -3, 56, 24};

    public static List<String> freArrayToStringList(FREArray arraysAS) {

        List<String> tagsArray = new ArrayList<String>();
        // The first failure stops the conversion and returns the tags read so far
        try {
            for (int i = 0; i < arraysAS.getLength(); i++) {
                String tag = arraysAS.getObjectAt(i).getAsString();
                tagsArray.add(tag);
            }
        } catch (FREInvalidObjectException e) {
            // All three catches log the same pair: tag and message come from decode with the same
            // two table entries swapped between the seeds, and the exception's message is
            // appended.
            LogUtils.LogError(decode(encodedStrings[29], encodedStrings[6], encodedStrings[29]).intern(), decode(encodedStrings[6], encodedStrings[29], encodedStrings[6]).intern() + e.getLocalizedMessage());
        } catch (FREWrongThreadException e) {
            LogUtils.LogError(decode(encodedStrings[29], encodedStrings[6], encodedStrings[29]).intern(), decode(encodedStrings[6], encodedStrings[29], encodedStrings[6]).intern() + e.getLocalizedMessage());
        } catch (FRETypeMismatchException e) {
            LogUtils.LogError(decode(encodedStrings[29], encodedStrings[6], encodedStrings[29]).intern(), decode(encodedStrings[6], encodedStrings[29], encodedStrings[6]).intern() + e.getLocalizedMessage());
        }

        return tagsArray;
    }

    /**
     Decodes a string from encodedStrings, each byte built from the previous one minus a stored delta.
     */
    private static String decode(byte indexSeed, short valueSeed, short lengthSeed) {
        // Each unit of lengthSeed shortens the string by 11, so 0 gives 35 bytes, 3 gives 2, and 4
        // or more gives a negative size and throws.
        int size = 35 - lengthSeed * 11;
        byte[] source = encodedStrings;
        byte[] result = new byte[size];
        int last = size - 1;
        // Each unit of indexSeed moves the start of the deltas back by 23 entries.
        int index = 27 - indexSeed * 23;
        int value = 83 - valueSeed * 14;
        int position = 0;
        while (true) {
            result[position] = (byte) value;
            if (position == last) {
                // Not interned here; the callers intern the result.
                return new String(result, 0);
            }
            byte delta = source[index];
            position++;
            index++;
            // A delta of -2 repeats the previous byte, -3 adds one and -1 subtracts one.
            value = value - delta - 2;
        }
    }

}
