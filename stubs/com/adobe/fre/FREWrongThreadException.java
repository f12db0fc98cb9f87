/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

public class FREWrongThreadException extends Exception {

    public FREWrongThreadException(String message) {
        super(message);
    }
}
