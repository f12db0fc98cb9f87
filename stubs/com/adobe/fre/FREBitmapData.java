/* Stand-in for the Adobe AIR runtime (the host that loads native extensions), which can't be had here. */
package com.adobe.fre;

import java.nio.ByteBuffer;

/** An ActionScript BitmapData: 32-bit pixels, readable only between acquire and release. */
public class FREBitmapData extends FREObject {

    private final int width;
    private final int height;
    private final ByteBuffer bits;
    private boolean acquired;

    private FREBitmapData(int width, int height, ByteBuffer bits) {
        super(null);
        this.width = width;
        this.height = height;
        this.bits = bits;
    }

    /** fillColor holds the four bytes that every pixel starts with. */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
            throws FREASErrorException, FREWrongThreadException {
        if (width <= 0 || height <= 0 || fillColor.length != 4) {
            throw new FREASErrorException("bad bitmap " + width + "x" + height);
        }
        // The fill is stored as given even when transparent is false, whereas the runtime makes
        // such a bitmap opaque.
        ByteBuffer bits = ByteBuffer.allocate(width * height * 4);
        while (bits.hasRemaining()) {
            for (Byte b : fillColor) {
                bits.put(b);
            }
        }
        bits.rewind();
        return new FREBitmapData(width, height, bits);
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = true;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = false;
    }

    public int getWidth() throws FREInvalidObjectException, FREWrongThreadException {
        return width;
    }

    public int getHeight() throws FREInvalidObjectException, FREWrongThreadException {
        return height;
    }

    public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException {
        if (!acquired) {
            throw new IllegalStateException("bitmap not acquired");
        }
        bits.rewind();
        return bits;
    }
}
