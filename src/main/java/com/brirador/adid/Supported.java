/*
 * Answers the isSupported query with true, without any check. It returns null if the object cannot
 * be created on the calling thread.
 */
package com.brirador.adid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class Supported implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		try {
			result = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
		}
		return result;
	}
}
