package com.dralatec.traceback.integration;

public final class BlockCipher {

    /**
     * Encrypt data with the block cipher algorithm.
     * @param data data to encrypt
     * @param keys array of encryption keys.
     * @return encrypted data
     */
    public static int[] encrypt(char[] data, int[] keys)
    {
        int left =  (data[0] << 16) + data[1];
        int right =  (data[2] << 16) + data[3];

        reverse(keys);

        for(int i = 0; i < 16; ++i)
        {
            left = left ^ keys[i];
            SubstitutionBoxes boxes = SubstitutionBoxes.instance;
            right = (boxes.tables[3][left & 0xff]
                    + ((boxes.tables[0][left >>> 24] + boxes.tables[1][left >>> 16 & 0xff])
                    ^ boxes.tables[2][left >>> 8 & 0xff])) ^ right;
            right = right^left;
            left = right^left;
            right = right^left; //Swap contents without temp var
        }

        right = right^left;
        left = right^left;
        right = right^left; //Undo final swap

        right = right ^ keys[16];
        left = left ^ keys[17];

        int[] result = {left,right};

        data[0] = (char) (result[0] >>>16);
        data[1] = (char) result[0];
        data[2] = (char) (result[1] >>>16);
        data[3] = (char) result[1];

        reverse(keys);

        return result;
    }

    private static void reverse(int[] array) {
        for (int i=0, iEnd=array.length/2; i<iEnd; i++) {
            int t = array[i];
            array[i]=array[array.length-i-1];
            array[array.length - i - 1] = t;
        }
    }
}
