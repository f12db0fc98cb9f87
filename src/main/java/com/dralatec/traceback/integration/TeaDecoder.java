/*
 * Undoes 16 rounds of a TEA-style cipher on a two-char block, in place, with four char keys.
 */
package com.dralatec.traceback.integration;

public final class TeaDecoder {
    /**
     * Deciphers a two-char block in place.
     */
    public static void decipher(char[] data, char key1, char key2, char key3, char key4) {

        char delta = 0x9e37;
        // 16 × 0x9e37 is 0x9e370, whose low 16 bits are 0xe370; each round subtracts delta.
        char sum = 0xe370;
        for (int i = 0; i < 16; i++) {
            data[1] -= ((data[0] << 4) + key3)^(data[0] + sum)^((data[0] >>> 5) + key4);
            data[0] -= ((data[1] << 4) + key1)^(data[1] + sum)^((data[1] >>> 5) + key2);
            sum -= delta;
        }
    }
}
