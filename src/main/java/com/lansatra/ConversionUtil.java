/*
 * Converts between non-negative longs and little-endian byte arrays of up to eight bytes.
 * toByteArray writes the low byteCount bytes, least significant first, and toLong reads them back
 * in that same order.
 */
package com.lansatra;

public class ConversionUtil {

    public static byte[] toByteArray(long value, int byteCount) {
        if (byteCount > 8) {
            throw new IllegalArgumentException("byteCount must be at most 8");
        }
        if (value < 0) {
            throw new IllegalArgumentException("Only positive values supported");
        }
        byte[] myBuf = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            myBuf[i] = (byte) (((0xFFL << (i * 8)) & value) >> (i * 8));
        }
        return myBuf;
    }

    public static long toLong(final byte[] b, int index, int numBytes) {
        if (index < 0 || index >= b.length || index + numBytes > b.length) {
            throw new IllegalArgumentException("Out of byte array bounds");
        }
        if (numBytes <= 0 || numBytes > 8) {
            throw new IllegalArgumentException("Illegal byte count");
        }
        long result = 0;
        for (int i = 0; i < numBytes; i++) {
            // Masking with 0xFFL stops a negative byte from sign-extending, so byte 0xFF adds 255
            // rather than -1; for example {0x02, 0x01} gives 0x0102.
            result |= ((b[i + index] & 0xFFL) << (i * 8));
        }
        return result;
    }
}
