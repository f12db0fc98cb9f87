/*
 * Static helpers that the function classes use to read their ActionScript arguments and build
 * ActionScript return values. Arrays are read element by element through the scalar readers, so
 * one failed element turns into a null entry or ends the read early, depending on the method.
 */
package com.brirador.vk;

import android.graphics.Bitmap;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Converts values between FRE objects and Java. Caught FRE errors are swallowed and yield a
 * default: null, false, 0 for a double, or an empty or partial result.
 */
public class Conversions {

    /**
     * A cast failure throws ClassCastException out, since only FRE exceptions are caught. The
     * length is checked on each pass; an FRE error ends the loop and returns the elements read so
     * far, and an element that fails to convert is added as null.
     */
    public static ArrayList<String> AS3toJavaArrayList_type_String(FREObject as3Array) {
        FREArray a = (FREArray) as3Array;
        ArrayList<String> alArray = new ArrayList<String>();
        for (int i = 0; ; i++) {
            try {
                if (i >= a.getLength()) {
                    break;
                }
                alArray.add(AS3toJavaString(a.getObjectAt(i)));
            } catch (FREInvalidObjectException e) {
                break;
            } catch (FREWrongThreadException e) {
                break;
            }
        }
        return alArray;
    }

    /**
     * Works like the String list reader, so an element that fails to convert is added as null.
     */
    public static ArrayList<Integer> AS3toJavaArray_type_Integer(FREObject as3Array) {
        FREArray a = (FREArray) as3Array;
        ArrayList<Integer> alArray = new ArrayList<Integer>();
        for (int i = 0; ; i++) {
            try {
                if (i >= a.getLength()) {
                    break;
                }
                alArray.add(AS3toJavaInteger(a.getObjectAt(i)));
            } catch (FREInvalidObjectException e) {
                break;
            } catch (FREWrongThreadException e) {
                break;
            }
        }
        return alArray;
    }

    /**
     * The array is sized first, so a failure partway leaves the rest null: for three elements and
     * a failure at index 1 the result is [s0, null, null]. If the length can't be read, an empty
     * array comes back.
     */
    public static String[] AS3toJavaArray_type_String(FREObject as3Array) {
        FREArray a = (FREArray) as3Array;
        String[] theArray = new String[0];
        try {
            // getLength returns a long, which is narrowed to int.
            int len = (int) a.getLength();
            theArray = new String[len];
            for (int i = 0; i < len; i++) {
                theArray[i] = AS3toJavaString(a.getObjectAt(i));
            }
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return theArray;
    }

    /**
     * Reads width and height under one acquire and the raw pixel bits under a second, then copies
     * them into an ARGB_8888 Bitmap. The result is null only when the failure comes before
     * createBitmap.
     */
    public static Bitmap AS3toJavaBitmap(FREObject fred) {
        FREBitmapData bmpData;
        Bitmap bmp = null;
        try {
            bmpData = (FREBitmapData) fred;
            bmpData.acquire();
            int bmpWidth = bmpData.getWidth();
            int bmpHeight = bmpData.getHeight();
            bmpData.release();

            bmpData.acquire();
            ByteBuffer buffer = bmpData.getBits();
            // ARGB_8888 uses four bytes per pixel, so a 10x10 image needs a 400-byte buffer; a
            // shorter buffer makes copyPixelsFromBuffer throw, and the catch-all swallows it.
            bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buffer);
            bmpData.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return bmp;
    }

    public static Boolean AS3toJavaBoolean(FREObject as3Object) {
        // Defaults to false when the read fails.
        Boolean toReturn = false;
        try {
            toReturn = as3Object.getAsBool();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return toReturn;
    }


    public static double AS3toJavaDouble(FREObject as3Object) {
        // Defaults to 0.0 when the read fails.
        Double toReturn = 0.0;
        try {
            toReturn = as3Object.getAsDouble();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return toReturn;
    }

    public static Integer AS3toJavaInteger(FREObject as3Object) {
        // Defaults to null, not 0, so assigning a failed result to an int throws
        // NullPointerException.
        Integer toReturn = null;
        try {
            toReturn = as3Object.getAsInt();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return toReturn;
    }

    public static String AS3toJavaString(FREObject as3Object) {
        String theString = null;
        try {
            theString = as3Object.getAsString();
        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        }
        return theString;
    }

    /**
     * If a slot can't be set, it is left unset. The array is assigned before the loop, so a
     * wrong-thread failure later returns the partly filled array rather than null.
     */
    public static FREArray JavatoAS3Array_type_String(ArrayList<String> alString) {
        int arrayLen = alString.size();
        FREArray a = null;
        try {
            a = FREArray.newArray(arrayLen);
            for (int i = 0; i < arrayLen; ++i) {
                FREObject theArrayEleString;
                theArrayEleString = FREObject.newObject(alString.get(i));
                try {
                    a.setObjectAt(i, theArrayEleString);
                } catch (FREInvalidObjectException e) {
                } catch (FRETypeMismatchException e) {
                }

            }
        } catch (IllegalStateException e) {
        } catch (FREASErrorException e) { //newArray()
        } catch (FREWrongThreadException e) {
        }
        return a;
    }

    /**
     * Each Java-to-ActionScript scalar helper returns null when the object can't be created on the
     * current thread.
     */
    public static FREObject JavatoAS3Boolean(Boolean aBool) {
        FREObject theBoolObj = null;
        try {
            theBoolObj = FREObject.newObject(aBool.booleanValue());
        } catch (FREWrongThreadException e) {
        }
        return theBoolObj;
    }

    public static FREObject JavatoAS3Double(double aDouble) {
        FREObject theDoubleObj = null;
        try {
            theDoubleObj = FREObject.newObject(aDouble);
        } catch (FREWrongThreadException e) {
        }
        return theDoubleObj;
    }

    public static FREObject JavatoAS3Integer(int anInt) {
        FREObject theIntObj = null;
        try {
            theIntObj = FREObject.newObject(anInt);
        } catch (FREWrongThreadException e) {
        }
        return theIntObj;
    }

    public static FREObject JavatoAS3String(String aString) {
        FREObject theStringObj = null;
        try {
            theStringObj = FREObject.newObject(aString);
        } catch (FREWrongThreadException e) {
        }
        return theStringObj;
    }

    /**
     * Creates an FRE bitmap of the same size and copies the Bitmap's pixels raw into its bits. Any
     * exception is swallowed, and the result is null only if creation itself failed.
     */
    public static FREBitmapData javaToAs3Bitmap(Bitmap bmp) {
        FREBitmapData bd = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Byte[] arr = { Byte.valueOf("15"), Byte.valueOf("15"), Byte.valueOf("15"),
                    Byte.valueOf("15") };
            bd = FREBitmapData.newBitmapData(bmp.getWidth(), bmp.getHeight(), true, arr);
            bd.acquire();
            bmp.copyPixelsToBuffer(bd.getBits());
            bd.release();
        } catch (Exception e) {
        }
        return bd;
    }
}
