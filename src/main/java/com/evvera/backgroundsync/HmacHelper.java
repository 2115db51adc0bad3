/*
 * Computes an HMAC-SHA256 of a string under a URL-safe Base64 key and returns the tag as URL-safe
 * Base64.
 */
package com.evvera.backgroundsync;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacHelper {

    public static String HMAC_SHA256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(Base64.decode(key.getBytes(), Base64.URL_SAFE), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        String encoded = Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.NO_WRAP | Base64.URL_SAFE);
        // The 32-byte tag encodes to 44 characters ending in one '=' pad, and this line removes
        // that last character.
        return encoded.substring(0, encoded.length() - 1);
    }
}
