/*
 * Runtime entry point: every context type gets a new VKExtensionContext, and initialize and
 * dispose do nothing.
 */
package com.brirador.vk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class VKExtension implements FREExtension {

    @Override
    public FREContext createContext(String contextType) {
        return new VKExtensionContext();
    }

    @Override
    public void dispose() {
       
    }

    @Override
    public void initialize() {
       
    }
}
