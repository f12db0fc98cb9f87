/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

/** The class the runtime loads for an extension: initialize, then createContext, then dispose. */
public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
