/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

/** An ActionScript Array of a fixed length, its elements null until set. */
public class FREArray extends FREObject {

    private final FREObject[] elements;

    private FREArray(int length) {
        super(null);
        elements = new FREObject[length];
    }

    public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException {
        if (numElements < 0) {
            throw new FREASErrorException("negative length " + numElements);
        }
        return new FREArray(numElements);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return elements.length;
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return elements[checked(index)];
    }

    public void setObjectAt(long index, FREObject value)
            throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException {
        elements[checked(index)] = value;
    }

    private int checked(long index) throws FREInvalidObjectException {
        if (index < 0 || index >= elements.length) {
            throw new FREInvalidObjectException("index " + index + " of " + elements.length);
        }
        return (int) index;
    }
}
