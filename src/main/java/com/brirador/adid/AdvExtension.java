/*
 * Native extension entry point for the AIR runtime; every requested context is a new
 * AdvExtensionContext, whatever type string arrives.
 */
package com.brirador.adid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AdvExtension implements FREExtension {
	
	@Override
	public FREContext createContext(String p_contextTypeStr) {
		return new AdvExtensionContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}
}
