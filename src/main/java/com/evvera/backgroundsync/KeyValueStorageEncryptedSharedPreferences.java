package com.evvera.backgroundsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Each instance is backed by a SharedPreferences file named after storageName, and every value is
 * encrypted. A CryptoHelper must be set before any put or read.
 */
public class KeyValueStorageEncryptedSharedPreferences implements KeyValueStorage {

    private static final String TAG = "KeyValueStorageEncryptedSharedPreferences";
    private static CustomLog customLog;

    private final SharedPreferences prefs;
    private final String storageName;
    private CryptoHelper cryptoHelper = null;


    /**
     * Creates or obtains(in case storage already exists) from the Android storage the corresponding storage an instance of this type.
     * In order for the storage to be usable a CryptoHelper must be set thru setCryptoHelper method in order to write/read encrypted content
     * @param storageName name of the storage container.s
     * @param androidContext context of the Android application where the storage may be used.
     */
    public KeyValueStorageEncryptedSharedPreferences(String storageName, Context androidContext) {
        this.prefs = androidContext.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        this.storageName = storageName;
        customLog = CustomLog.getInstance();
    }

    /**
     * Creates or obtains(in case storage already exists) from the Android storage the corresponding storage an instance of this type.
     * All entries in this type of storage will be encrypted using the specified CryptoHelper
     * @param storageName name of the storage container.s
     * @param androidContext context of the Android application where the storage may be used.
     * @param cryptoHelper the Crypto Helper to use to encrypt data when stored an decrypt when read.
     */
    public KeyValueStorageEncryptedSharedPreferences(String storageName, Context androidContext,  CryptoHelper cryptoHelper) {
        this(storageName, androidContext);
        this.cryptoHelper = cryptoHelper;
        customLog = CustomLog.getInstance();
    }

    @Override
    public String putStringValueWithGeneratedKey(String value) {
        // The key is the current time in milliseconds; two puts in the same millisecond would
        // collide without the check below.
        String key = getNextKey();
        key = ensureKeyIsUnique(key);

        // commit() writes synchronously, so the entry is stored before its key is returned.
        prefs.edit().putString(key, cryptoHelper.encrypt(value)).commit();

        return key;
    }

    @Override
    public String putStringValue(String key, String value) {
        if(prefs.contains(key)){
            Log.w(TAG, String.format("%1$s already contains key: %2$s. Overwriting entry.", storageName, key));

        }
        prefs.edit().putString(key, cryptoHelper.encrypt(value)).commit();
        return key;
    }

    private String ensureKeyIsUnique(String keyToGuarantee){
        String key = keyToGuarantee;
        int count=0;
        // Each retry takes the next millisecond's key, so keys stay unique and in order even within
        // one millisecond. The method gives up after 21 regenerated keys.
        while(prefs.contains(key)){
            //generated key is already in storage
            String newKey = String.valueOf(Long.parseLong(key) + 1);
            Log.w(TAG, String.format("%1$s already contains key: %2$s. This could be a bug. Changing key to %3$s.", storageName, key, newKey));
            key = newKey;
            count++;
            if(count>20){
                throw new RuntimeException("Could not generate an unique key.");
            }
        }
        return key;
    }

    @Override
    public int getNumberElements() {
        // Counts the stored entries as they are, including ones that would fail to decrypt.
        return prefs.getAll().size();
    }

    @Override
    public SortedMap<String, String> getAllSorted() {
        // Keys sort as strings, so millisecond keys with the same number of digits come out oldest
        // first.
        SortedMap<String, String> sortedMap = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try{
                sortedMap.put(entry.getKey(), cryptoHelper.decrypt((String) entry.getValue()));
            } catch(Exception e) {
                customLog.e(TAG, "Failed to decrypt value for key " + entry.getKey() +  " from storage " + storageName + ". Error: " + e.getMessage() + ". Stacktrace: " + Log.getStackTraceString(e));
                // An entry that cannot be decrypted is deleted from storage, so this read can
                // remove data.
                this.removeEntry(entry.getKey());
                customLog.i(TAG, "Removed entry with key " + entry.getKey() + " from storage " + storageName);
            }
        }
        return sortedMap;
    }

    @Override
    public void removeEntry(String key) {
        prefs.edit().remove(key).commit();
    }

    @Override
    public String getName() {
        return this.storageName;
    }

    private String getNextKey() {
        return String.valueOf(System.currentTimeMillis());
    }

    public void setCryptoHelper(CryptoHelper cryptoHelper) {
        this.cryptoHelper = cryptoHelper;
    }

    @Override
    public void clear(){
        prefs.edit().clear().commit();
    }

    public String getStringValue(String key) {
        String encryptedString= prefs.getString(key, null);
        // Without a key this returns null, the same result as a missing entry.
        if (!this.cryptoHelper.isInitialized()) {
            Log.e(TAG, "CryptoHelper not initialized (key probably not set). Skipping background sync.");
            return null;
        }
        if (encryptedString != null) {
            return cryptoHelper.decrypt(encryptedString);
        }
        return null;
    }
}
