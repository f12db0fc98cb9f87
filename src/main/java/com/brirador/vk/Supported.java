/*
 * Answers isSupported with ActionScript true; it returns null only when the object can't be
 * created on the current thread.
 */
package com.brirador.vk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class Supported implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
        FREObject isSupported = null;
        try{
            isSupported = FREObject.newObject(true);
        } catch (FREWrongThreadException e){}
        return isSupported;    
	}
}
