/*
 * Encrypts and decrypts strings with AES in CBC mode, putting a fresh random IV in front of each
 * ciphertext and Base64-encoding the result. A key must be set through setKey or the two-argument
 * constructor before encrypt or decrypt is called, and isInitialized reports whether that has
 * happened. Crypto failures are logged and rethrown as unchecked RuntimeException.
 */
package com.evvera.backgroundsync;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class CryptoHelper {
    private final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String TAG = "CryptoHelper";
    private static CustomLog customLog;
    private String passPhrase = null;
    private SecretKeySpec secretKey = null;
    /**
     * Key length in bits; setKey compares the decoded secret against keySize/8 bytes.
     */
    private final int keySize;
    private Base64Helper base64Helper = null;

    public CryptoHelper(int keySize) {
        this.keySize = keySize;
        this.base64Helper= new Base64Helper();
        customLog = CustomLog.getInstance();
    }
    /**
     * Chaining to the one-argument constructor first makes sure base64Helper exists before setKey
     * decodes the passphrase.
     */
    public CryptoHelper(String passPhrase, int keySize) {
       this(keySize);
       this.setKey(passPhrase);
    }

    public String encrypt(String message) {
        try {
            Cipher cipherEncrypt = Cipher.getInstance(ALGORITHM);
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // The IV is one cipher block long, which is 16 bytes for AES.
            byte[] iv = new byte[cipherEncrypt.getBlockSize()];
            random.nextBytes(iv);

            cipherEncrypt.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // The output is the IV followed by the ciphertext; a 2-byte message pads to 16 bytes,
            // giving 32 bytes in total, which Base64 turns into 44 characters.
            byte[] encryptedMessage = ArrayUtils.addAll(iv, cipherEncrypt.doFinal(message.getBytes("UTF-8")));

            return this.base64Helper.encodeBytesToString(encryptedMessage);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            customLog.d(TAG, "CryptoHelper - Failed to encrypt message. Error: " + e.getMessage());
            throw new RuntimeException("Failure to encrypt", e);
        }
    }

    public String decrypt(String encryptedString) {
        try {
            Cipher cipherDecrypt = Cipher.getInstance(ALGORITHM);
            byte[] encryptedMessage = this.base64Helper.decodeStringToBytes( encryptedString );

            // Splits the input by the layout that encrypt writes: the first block is the IV and
            // the rest is ciphertext.
            byte[] iv = Arrays.copyOfRange(encryptedMessage, 0, cipherDecrypt.getBlockSize());
            byte[] secretMessageBytes = Arrays.copyOfRange(encryptedMessage, cipherDecrypt.getBlockSize(), encryptedMessage.length);

            cipherDecrypt.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] clearText = cipherDecrypt.doFinal(secretMessageBytes);

            return new String(clearText, "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            customLog.d(TAG, "CryptoHelper - Failed to decrypt message " + encryptedString + ". Error: " + e.getMessage());
            throw new RuntimeException("Failure to decrypt", e);
        } catch(Exception e){
            customLog.d(TAG, "CryptoHelper - Unexpected error while decrypting message " + encryptedString + ". Error: " + e.getMessage());
            throw new RuntimeException("Unexpected failure to decrypt", e);
        }
    }

    public void setBase64Helper(Base64Helper base64Helper){
        this.base64Helper = base64Helper;
    }

    /**
     * Returns true once setKey() has completed with a key.
     */
    public boolean isInitialized() {
        return this.secretKey != null;
    }

    public void setKey(String secretEncoded){
        // Without a key the helper stays uninitialized, so callers skip their work.
        if (secretEncoded == null) {
            return;
        }
        byte[] secret = this.base64Helper.decodeStringToBytes(secretEncoded);
        // A wrong length only logs a warning and the key is kept; Cipher.init later rejects any
        // length other than 16, 24 or 32 bytes, which surfaces as the RuntimeException from
        // encrypt or decrypt.
        if (secret.length != this.keySize/8) {
            Log.w(TAG, String.format("Key is %s bytes long, it should be %s", secret.length, this.keySize/8));
        }
        this.secretKey = new SecretKeySpec(secret, "AES");
    }
}
