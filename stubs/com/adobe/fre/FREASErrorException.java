/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

public class FREASErrorException extends Exception {

    public FREASErrorException(String message) {
        super(message);
    }
}
