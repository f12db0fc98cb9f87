/*
 * Catches every Throwable from safeRun inside run, so the thread that executes the task keeps
 * going. After catching, run reports the error through AppContext with the subclass's runtime
 * class name, then logs it. decodeString builds the message texts from a key schedule that
 * CharMixer advances per character.
 */
package com.dralatec.traceback.integration;

import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * A {@code Runnable} that runs {@link #safeRun()} and reports any error it
 * throws instead of letting it propagate.
 */
public abstract class TracedRunnable implements Runnable {

    /**
     * Subclasses do their work here and may throw anything; run catches it all.
     */
    public abstract void safeRun() throws UnsupportedEncodingException;

    /**
     * Declared final so a subclass cannot skip the catch.
     */
    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable e) {

            // we can do nothing at this point, so we just report the error and
            // continue
            AppContext.getInstance().reportError(
                    decodeString("",81853420,"\0\0\0\0",'\0',"").intern(),
                    decodeString("", 1685481634, "\0\0\0\0", '\u6fb9', "").intern()
                    + getClass().getName(),
                    decodeString("", 0, "\0\0\0\0", '\ue3d0', "").intern()
                    + getClass().getName() + decodeString("", 1894870577, "\0\0\0\0", '\u59dc', "").intern(), e, false);

            // After the report, the class name and then the exception are logged.
            LogUtils.ExtLogError(decodeString("", 1685481634, "\0\0\0\0", '\u6fb9', "").intern() + getClass().getName());
            LogUtils.LogError(decodeString("",81853420,"\0\0\0\0",'\0',"").intern(),
                    decodeString("",0,"\0\0\0\0",'\0',"").intern(), e);
        }
    }

    private static char xorKey = '\ue19d';
    private static int branchSeed = 1;

    // Decodes an obfuscated string constant.
    private static String decodeString(String firstKey, int secondKeyShift, String secondKey, char firstKeyMask, String encoded) {
        // Works on copies of both keys: the first key's first char is XORed with firstKeyMask, and
        // secondKeyShift is added to the second key's third char.
        char[] cipher = encoded.toCharArray();
        if ((branchSeed + 15) % 2 != 0) {}
        char[] k2 = secondKey.toCharArray().clone();
        char[] k1 = firstKey.toCharArray().clone();

        k1[0] ^= firstKeyMask;
        k2[2] += (char) secondKeyShift;
        char[] res = new char[cipher.length];
        for (int j = 0; j < res.length; ++j) {
            if ((branchSeed + 91) % 2 != 0) {}
            // CharMixer changes the key arrays at each step, so characters must be produced in
            // order.
            CharMixer.mix(k1, k2, j);
            // The index (j + 3) % 4 uses k1[3] for j = 0 and k1[0] for j = 1.
            res[j] = (char) ((long) (cipher[j] ^ k1[(j + 3) % 4]) ^ xorKey);
        }
        return new String(res);
    }

}
