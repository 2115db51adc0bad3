/*
 * Runs one background sync pass off the main thread. It opens the three encrypted key-value stores
 * and stops early when there are no unsent requests or the device is offline. It then builds a
 * shared CryptoHelper and reads the secret, timeout and retriable status codes from the intent's
 * "config" extra. Once a key has been applied, the stores, options and settings go to
 * RequestProcesser.processUnsentRequests along with the app files directory. Work enters through
 * enqueueJob, which the alarm receiver calls.
 */
package com.evvera.backgroundsync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundSyncJobService extends JobIntentService {

    private final static String TAG = BackgroundSyncJobService.class.getSimpleName();

    /**
     * JobIntentService requires every enqueue for this service to use the same job ID.
     */
    private static final int JOB_ID = 1111;

    private CryptoHelper cryptoHelper = null;
    private KeyValueStorageEncryptedSharedPreferences requestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences unsentRequestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences responseStorage = null;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "Starting background sync process.");

        unsentRequestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-unsent-request", this);
        responseStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-response", this);
        requestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-request", this);

        // Check if there are any pending requests to process in storage.
        if (unsentRequestStorage.getNumberElements() < 1) {
            Log.i(TAG, "No pending requests to send in storage. Skipping background sync.");
            return;
        }

        // Check if there's network connectivity
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or unconnected active network means offline; requests stay in storage for the
        // next alarm.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Log.i(TAG, "No connectivity. Skipping background sync.");
            return;
        }

        // One helper is shared by all three stores, so the key set from config below applies to
        // each of them.
        cryptoHelper = new CryptoHelper(256);
        unsentRequestStorage.setCryptoHelper(cryptoHelper);
        requestStorage.setCryptoHelper(cryptoHelper);
        responseStorage.setCryptoHelper(cryptoHelper);

        int timeout = 30;
        Set<Integer> retriableStatuses = new HashSet<>();

        // Get key and options.
        HashMap<String, String> options = null;
        if (intent.getExtras() != null && intent.getExtras().get("config") != null) {
            // The extra is expected to be a HashMap of string values, from which secret,
            // bgTimeoutSeconds and retriableStatuses are read.
            options = (HashMap<String, String>) intent.getExtras().get("config");

            cryptoHelper.setKey(options.get("secret"));
            // Config values arrive as strings; a missing or non-numeric bgTimeoutSeconds keeps the
            // 30-second default.
            try {
                timeout = Integer.valueOf(options.get("bgTimeoutSeconds"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid bgTimeoutSeconds, using default value of 30 seconds.");
            }

            try {
                // A JSON array such as [503, 504] becomes the set {503, 504}. Any parse failure
                // ends the whole run instead of falling back to an empty set.
                JSONArray retriableStatusesJSON = new JSONArray(options.get("retriableStatuses"));

                for (int i = 0; i < retriableStatusesJSON.length(); i++) {
                    retriableStatuses.add(retriableStatusesJSON.getInt(i));
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error parsing configuration.");
                return;
            }
        }

        // Without a config extra, setKey is never called here, so this check decides whether a run
        // with no options goes ahead.
        if (!cryptoHelper.isInitialized()) {
            Log.i(TAG, "CryptoHelper not initialized (key probably not set). Skipping background sync.");
            return;
        }

        // Process requests
        RequestProcesser.processUnsentRequests(
                options,
                unsentRequestStorage,
                requestStorage,
                responseStorage,
                timeout,
                retriableStatuses,
                getFilesDir());

    }

    /**
     * Schedules onHandleWork with the given intent under the fixed JOB_ID.
     */
    public static void enqueueJob(Context context, Class<?> clazz, Intent intent) {
        enqueueWork(context, clazz, JOB_ID, intent);
    }
}
