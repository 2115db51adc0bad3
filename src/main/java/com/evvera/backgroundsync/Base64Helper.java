/*
 * Wraps Android Base64 with NO_WRAP, so encoded text has no line breaks, and decodes with the same
 * flag.
 */
package com.evvera.backgroundsync;

import android.util.Base64;

public class Base64Helper {
    public String encodeBytesToString(byte[] bytesToEncode) {
        return Base64.encodeToString(bytesToEncode, Base64.NO_WRAP);
    }

    public byte[] decodeStringToBytes(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }
}
