/*
 * Builds a fixed set of public string constants once, when the class is initialized, by
 * XOR-decoding slices of a single char table. The static block first calls init to load the 64-bit
 * key and the table. It then fills each textAtN field by calling decode with a length, a start
 * offset and a per-string char key, and interns the result. Callers read the public fields
 * directly and share the same instances.
 */
package com.dralatec.traceback.integration;

public final class Strings {
    private static long xorKey;
    private static char[] encoded;
    private static int mode;

    static {
        // init must come first because decode reads both xorKey and encoded; if the order were
        // swapped, decode would index a null table and class initialization would fail.
        init();
        mode = 1;
        // Each call decodes length chars starting at offset, and the field name repeats that
        // offset. intern returns the pooled canonical instance, so each value is
        // reference-identical to any equal literal. Where the key is '\0', only the
        // position-dependent mask changes the chars.
        textAt0 = decode(47, 0, '\u60e1').intern();
        textAt47 = decode(48, 47, '\uf052').intern();
        textAt95 = decode(48, 95, '\0').intern();
        textAt143 = decode(48, 143, '\0').intern();
        textAt191 = decode(48, 191, '\u56c0').intern();
        textAt239 = decode(50, 239, '\u2f62').intern();
        textAt289 = decode(58, 289, '\0').intern();
        textAt347 = decode(54, 347, '\0').intern();
        textAt401 = decode(59, 401, '\0').intern();
        textAt460 = decode(52, 460, '\0').intern();
        textAt512 = decode(51, 512, '\ucf26').intern();
        textAt563 = decode(48, 563, '\0').intern();
        textAt611 = decode(48, 611, '\u0dbc').intern();
        textAt659 = decode(49, 659, '\0').intern();
        textAt708 = decode(52, 708, '\0').intern();
        textAt760 = decode(8, 760, '\uc9d4').intern();
        textAt768 = decode(10, 768, '\u267c').intern();
        textAt778 = decode(8, 778, '\0').intern();
        textAt786 = decode(11, 786, '\u0d5b').intern();
        textAt797 = decode(4, 797, '\0').intern();
        textAt801 = decode(4, 801, '\ub19f').intern();
        textAt805 = decode(2, 805, '\0').intern();
        textAt807 = decode(3, 807, '\u99ec').intern();
        textAt810 = decode(13, 810, '\u194f').intern();
        textAt823 = decode(13, 823, '\u1b25').intern();
        textAt836 = decode(9, 836, '\0').intern();
        textAt845 = decode(8, 845, '\udf0e').intern();
        textAt853 = decode(7, 853, '\u6ac6').intern();
        textAt860 = decode(8, 860, '\0').intern();
        textAt868 = decode(6, 868, '\uebbe').intern();
        textAt874 = decode(6, 874, '\ufcac').intern();
        textAt880 = decode(6, 880, '\u792d').intern();
        textAt886 = decode(14, 886, '\0').intern();
        textAt900 = decode(14, 900, '\uc9ab').intern();
        textAt914 = decode(11, 914, '\0').intern();
        textAt925 = decode(2, 925, '\uaf6d').intern();
        textAt927 = decode(6, 927, '\0').intern();
        textAt933 = decode(6, 933, '\ud76c').intern();
        textAt939 = decode(6, 939, '\0').intern();
        textAt945 = decode(5, 945, '\ua40f').intern();
        textAt950 = decode(5, 950, '\ud1fe').intern();
        textAt955 = decode(5, 955, '\ueebe').intern();
        textAt960 = decode(5, 960, '\u7a96').intern();
        textAt965 = decode(23, 965, '\0').intern();
        textAt988 = decode(17, 988, '\0').intern();
        textAt1005 = decode(23, 1005, '\ua0f7').intern();
        textAt1028 = decode(14, 1028, '\0').intern();
        textAt1042 = decode(15, 1042, '\0').intern();
        textAt1057 = decode(17, 1057, '\0').intern();
        textAt1074 = decode(16, 1074, '\0').intern();
        textAt1090 = decode(14, 1090, '\0').intern();
        textAt1117 = decode(16, 1117, '\ud250').intern();
        textAt1133 = decode(14, 1133, '\0').intern();
        textAt1147 = decode(16, 1147, '\0').intern();
        textAt1163 = decode(16, 1163, '\0').intern();
        textAt1215 = decode(18, 1215, '\uad2d').intern();
        textAt1233 = decode(18, 1233, '\u1df1').intern();
        textAt1251 = decode(20, 1251, '\ue718').intern();
        textAt1271 = decode(22, 1271, '\u3795').intern();
        textAt1293 = decode(20, 1293, '\0').intern();
        textAt1313 = decode(19, 1313, '\0').intern();
    }

    /**
     * These declarations have no initializers, so the values assigned earlier in the static block
     * stand. Adding "= null" here would wipe them, because static initializers run in textual
     * order.
     */
    public static String textAt0;
    public static String textAt47;
    public static String textAt95;
    public static String textAt143;
    public static String textAt191;
    public static String textAt239;
    public static String textAt289;
    public static String textAt347;
    public static String textAt401;
    public static String textAt460;
    public static String textAt512;
    public static String textAt563;
    public static String textAt611;
    public static String textAt659;
    public static String textAt708;
    public static String textAt760;
    public static String textAt768;
    public static String textAt778;
    public static String textAt786;
    public static String textAt797;
    public static String textAt801;
    public static String textAt805;
    public static String textAt807;
    public static String textAt810;
    public static String textAt823;
    public static String textAt836;
    public static String textAt845;
    public static String textAt853;
    public static String textAt860;
    public static String textAt868;
    public static String textAt874;
    public static String textAt880;
    public static String textAt886;
    public static String textAt900;
    public static String textAt914;
    public static String textAt925;
    public static String textAt927;
    public static String textAt933;
    public static String textAt939;
    public static String textAt945;
    public static String textAt950;
    public static String textAt955;
    public static String textAt960;
    public static String textAt965;
    public static String textAt988;
    public static String textAt1005;
    public static String textAt1028;
    public static String textAt1042;
    public static String textAt1057;
    public static String textAt1074;
    public static String textAt1090;
    public static String textAt1117;
    public static String textAt1133;
    public static String textAt1147;
    public static String textAt1163;
    public static String textAt1215;
    public static String textAt1233;
    public static String textAt1251;
    public static String textAt1271;
    public static String textAt1293;
    public static String textAt1313;

    // XOR-decodes a slice of the encoded table with a position-dependent key
    private static String decode(int length, int offset, char key) {
        // Preconditions: a negative length throws NegativeArraySizeException, and offset + length
        // past the end of encoded throws ArrayIndexOutOfBoundsException. A length of 0 returns an
        // empty string.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // i * xorKey is computed as a long and may wrap on overflow. The XOR is done in long
            // arithmetic, and the char cast keeps only the low 16 bits. At i = 0 the mask is 0, so
            // the first char is just encoded[offset] ^ key. At i = 1 the mask is the low 16 bits
            // of xorKey, and at i = 2 it is the low 16 bits of 2 * xorKey.
            chars[i] = (char) (encoded[offset + i] ^ (i * xorKey) ^ key);
        }
        return new String(chars);
    }

    /**
     * Sets the two shared fields that decode reads; it is called once, from the static block,
     * before any field is decoded.
     */
    private static void init() {
        // Because the product is truncated to 16 bits, only the low 16 bits of this key affect any
        // decoded char. Multiplication modulo 2^16 ignores the higher bits.
        xorKey = 3631712730639277930L;
        // This is one concatenated table for all slices; every offset passed to decode indexes
        // into it, so changing its contents shifts every string that follows.
        encoded = new char[]{

        };
    }
}
