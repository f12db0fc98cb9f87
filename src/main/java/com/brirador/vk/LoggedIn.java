/*
 * Answers isLoggedIn with the VK SDK's current login state as an ActionScript Boolean.
 */
package com.brirador.vk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.vk.sdk.VKSdk;

public class LoggedIn implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return Conversions.JavatoAS3Boolean(VKSdk.isLoggedIn());
	}
}
