/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

/** A native function that ActionScript calls by the name its context registered it under. */
public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
