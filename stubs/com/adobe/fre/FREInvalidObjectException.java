/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
