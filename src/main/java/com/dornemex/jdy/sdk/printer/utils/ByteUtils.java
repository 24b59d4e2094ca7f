/*
 * Copies a sub-range of a byte array, clamping a negative start to 0 and an end past the array to
 * its length instead of throwing.
 */
package com.dornemex.jdy.sdk.printer.utils;

public final class ByteUtils {


    public static byte[] copyOfRange(byte[] original, int from, int to) {
        if (null == original) {
            return null;
        }

        if (from < 0) {
            from = 0;
        }

        // With an array of length 4, copyOfRange(a, 1, 10) copies 3 bytes; a start at or past the
        // clamped end gives an empty array.
        int maxSize = to > original.length ? original.length : to;
        int newSize = maxSize - from;
        if (newSize <= 0)
            return new byte[0];
        byte[] ret = new byte[newSize];
        System.arraycopy(original, from, ret, 0, newSize);
        return ret;
    }
}
