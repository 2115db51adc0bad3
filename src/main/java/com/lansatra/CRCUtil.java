package com.lansatra;

/**
 * CRC-8 of the device frames: polynomial 0x07, initial value 0, over the command and data bytes
 * only (not the 0x77 start byte nor the count).
 */
public class CRCUtil {

    public static int crc8ccitt(byte[] data) {
        return crc8ccitt(data, 0, data.length);
    }

    private static int crc8ccitt(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /**
     * A frame of length bytes is valid when its last byte is the CRC of the bytes between the
     * count (index 1) and that last byte.
     */
    public static boolean isValidCRC(byte[] data, int length) {
        return crc8ccitt(data, 2, length - 1) == (data[length - 1] & 0xFF);
    }
}
