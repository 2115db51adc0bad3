/*
 * Runs one pass that sends requests queued while offline, using three encrypted key-value stores
 * for unsent requests, requests and responses. It stops early if nothing is queued, no network is
 * connected, the retriable status list fails to parse, or the crypto helper is not initialized.
 * Otherwise it passes the stores, timeout, retriable statuses and files directory to
 * RequestProcesser. The key, timeout and statuses are read from a "config" map in the intent
 * extras.
 */
package com.evvera.backgroundsync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundSyncService extends IntentService {

    private static final String TAG = BackgroundSyncService.class.getSimpleName();
    /**
     * One helper is shared by all three stores, so they all use the same key.
     */
    private CryptoHelper cryptoHelper = null;
    private KeyValueStorageEncryptedSharedPreferences requestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences unsentRequestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences responseStorage = null;


    public BackgroundSyncService() {
        super("BackgroundSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Starting background sync process.");

        unsentRequestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-unsent-request", this);
        responseStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-response", this);
        requestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-request", this);

        // This check runs before any network lookup or crypto setup, so an empty queue costs only
        // the storage reads.
        if (unsentRequestStorage.getNumberElements() < 1) {
            Log.i(TAG, "No pending requests to send in storage. Skipping background sync.");
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Log.i(TAG, "No connectivity. Skipping background sync.");
            return;
        }

        // The helper is attached to the stores before it has a key; the key is set from config
        // below.
        cryptoHelper = new CryptoHelper(256);
        unsentRequestStorage.setCryptoHelper(cryptoHelper);
        requestStorage.setCryptoHelper(cryptoHelper);
        responseStorage.setCryptoHelper(cryptoHelper);

        HashMap<String, String> config = null;
        Set<Integer> retriableStatuses = new HashSet<Integer>();
        int bgTimeoutSeconds = 30;
        // Without a config extra, no key is set, the timeout stays 30 and no status is retriable.
        if (intent.getExtras() != null && intent.getExtras().get("config") != null) {
            config = (HashMap<String, String>) intent.getExtras().get("config");
            cryptoHelper.setKey(config.get("secret"));

            // A missing or non-numeric value keeps the 30-second default.
            try {
                bgTimeoutSeconds = Integer.valueOf(config.get("bgTimeoutSeconds"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid bgTimeoutSeconds, using default value of 30 seconds.");
            }

            try {
                JSONArray retriableStatusesJSON = new JSONArray(config.get("retriableStatuses"));
                // For example, "[500,503]" yields the set {500, 503}.
                for (int i = 0; i < retriableStatusesJSON.length(); i++) {
                    retriableStatuses.add(retriableStatusesJSON.getInt(i));
                }
            } catch (JSONException e1) {
                Log.e(TAG, "Error parsing configuration.");
                return;
            }
        }

        // This also covers an intent with no config extra.
        if (!cryptoHelper.isInitialized()) {
            Log.i(TAG, "CryptoHelper not initialized (key probably not set). Skipping background sync.");
            return;
        }

        // Config is still null here if the intent carried no config extra.
        RequestProcesser.processUnsentRequests(config, unsentRequestStorage, requestStorage, responseStorage, bgTimeoutSeconds, retriableStatuses, getFilesDir());

    }

}
