/*
 * Converts values between Java and the AIR runtime's FREObject wrappers in both directions. Each
 * method catches the FRE exceptions its calls declare and returns whatever it had built by then
 * instead of throwing. A failed read therefore gives its starting value: null, 0 or false. The
 * array reads give the elements gathered so far, and the array write gives the array filled so
 * far. Callers must treat such values as a possible failure, since they look like real results.
 */
package com.brirador.adid;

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

public class Conversions {

	// Convert basic Java types to AS3 object types
	public static FREObject JavatoAS3String(String input) {
		// Stays null when the object cannot be created on the calling thread.
		FREObject result = null;

		try {
			result = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

	public static FREObject JavatoAS3Boolean(Boolean input) {
		FREObject result = null;

		try {
			result = FREObject.newObject(input.booleanValue());
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

	public static FREObject JavatoAS3Integer(int input) {
		FREObject result = null;

		try {
			result = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

	public static FREObject JavatoAS3Double(double input) {
		FREObject result = null;

		try {
			result = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}

		return result;
	}
	
	// Convert complex Java types to AS3 object types
	public static FREArray JavatoAS3Array_type_String(ArrayList<String> input) {
		FREArray result = null;
		// Each element is set in its own try, so one that fails is left unset while the rest are
		// still copied. A failure while creating the array or an element stops the loop, and the
		// array filled so far is returned.
		int lng = input.size();

		try {
			result = FREArray.newArray(lng);

			for (int i = 0; i < lng; ++i) {
				FREObject currStr = FREObject.newObject(input.get(i));
				try {
					result.setObjectAt((long) i, currStr);
				} catch (FREInvalidObjectException e) {
				} catch (FRETypeMismatchException e) {
				}
			}
		} catch (IllegalStateException e) {
		} catch (FREASErrorException e) {
		} catch (FREWrongThreadException e) {
		}

		return result;
	}
	
	// Convert basic AS3 object types to Java types
	public static String AS3toJavaString(FREObject input) {
		// Null is returned for any failed read, so callers comparing the result must expect null.
		String result = null;

		try {
			result = input.getAsString();
		} catch (IllegalStateException e) {
		} catch (FRETypeMismatchException e) {
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

	public static Integer AS3toJavaInteger(FREObject input) {
		// Boxed so that a failed read can return null; unboxing that null into an int throws.
		Integer result = null;

		try {
			result = input.getAsInt();
		} catch (IllegalStateException e) {
		} catch (FRETypeMismatchException e) {
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return result;
	}
	
	public static double AS3toJavaDouble(FREObject input) {
		// Starts as 0, so a failed read gives 0 and no unboxing of null.
		Double result = 0.0;

		try {
			result = input.getAsDouble();
		} catch (IllegalStateException e) {
		} catch (FRETypeMismatchException e) {
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return result;
	}
	
	public static Boolean AS3toJavaBoolean(FREObject input) {
		// Starts false, so a failed read cannot be told apart from a real false.
		Boolean result = false;

		try {
			result = input.getAsBool();
		} catch (IllegalStateException e) {
		} catch (FRETypeMismatchException e) {
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return result;
	}

	// Convert complex AS3 object types to Java types
	public static ArrayList<String> AS3toJavaArray_type_String(FREObject input) {
		// The input must be an AS3 Array; this cast is outside the try and is not caught.
		FREArray array = (FREArray) input;
		ArrayList<String> arr = new ArrayList<String>();

		try {
			for (int i = 0; i < array.getLength(); i++) {
				FREObject obj = array.getObjectAt(i);
				// An element that fails to convert is stored as a null entry. A failure on the
				// array itself ends the loop early, keeping the elements read so far.
				String str = AS3toJavaString(obj);
				arr.add(str);
			}
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return arr;
	}
	
	public static ArrayList<Integer> AS3toJavaArray_type_Integer(FREObject input) {
		FREArray array = (FREArray) input;
		ArrayList<Integer> arr = new ArrayList<Integer>();

		try {
			for (int i = 0; i < array.getLength(); i++) {
				FREObject obj = array.getObjectAt(i);
				// As in the string version, an element that fails becomes a null entry.
				Integer value = AS3toJavaInteger(obj);
				arr.add(value);
			}
		} catch (FREInvalidObjectException e) {
		} catch (FREWrongThreadException e) {
		}

		return arr;
	}
	
	public static FREBitmapData javaToAs3Bitmap(Bitmap bitmap){

		FREBitmapData output = null;

		try
		{
			ByteArrayOutputStream  byteStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
			Byte[] temp =  new Byte[] {Byte.valueOf("15"), Byte.valueOf("15"), Byte.valueOf("15"), Byte.valueOf("15")};
			// The AIR bitmap is created at the source's width and height, then overwritten with
			// the source pixels.
			output = FREBitmapData.newBitmapData(bitmap.getWidth(), bitmap.getHeight(), true, temp);
			// The pixel buffer may only be used between acquire and release; copyPixelsToBuffer
			// writes the Android bitmap's bytes straight into it.
			output.acquire(); 
			bitmap.copyPixelsToBuffer(output.getBits());
			output.release();
		}

		catch (Exception e)
		{

		}

		return(output);

	}
	
	public static Bitmap AS3toJavaBitmap(FREObject input) {
		Bitmap output = null;

		try
		{
			FREBitmapData inputValue = (FREBitmapData)input;
			// Width and height are read under one acquire. The bitmap is then acquired again to
			// take its pixel buffer, which is valid only until the release below.
			inputValue.acquire();
			int srcWidth = inputValue.getWidth();
			int srcHeight = inputValue.getHeight();
			inputValue.release();
			inputValue.acquire();
			ByteBuffer inPixels = inputValue.getBits();
			// The output is ARGB_8888 at the source size, so the buffer must hold width*height*4
			// bytes; a 10x10 image needs 400.
			output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
			output.copyPixelsFromBuffer(inPixels);
			inputValue.release();
		}

		catch (IllegalStateException e)
		{
			e.printStackTrace();
		} 
		catch (FREInvalidObjectException e) 
		{
			e.printStackTrace();
		} 
		catch (FREWrongThreadException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{

		}

		return output;

	}
	
}
