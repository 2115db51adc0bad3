/*
 * Runs as a WorkManager job that sends queued requests in the background. doWork opens three
 * encrypted key/value stores and returns early when nothing is queued or no network is active. It
 * then builds one CryptoHelper, shares it with all three stores, turns the job's input data into
 * string configuration and hands everything to RequestProcesser. Early exits report success, so
 * WorkManager does not retry them; only a missing or unreadable retriable-status list reports
 * failure.
 */
package com.evvera.backgroundsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundSyncWorker extends Worker {

    private static final String TAG = "BackgroundSyncWorker";
    /**
     * Created fresh on each doWork run and handed to all three stores, so they encrypt and decrypt
     * with one key.
     */
    private CryptoHelper cryptoHelper = null;
    private static CustomLog customLog;

    public BackgroundSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private KeyValueStorageEncryptedSharedPreferences requestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences unsentRequestStorage = null;
    private KeyValueStorageEncryptedSharedPreferences responseStorage = null;

    @NonNull
    @Override
    public Result doWork() {
        customLog = CustomLog.getInstance();
        customLog.setContext(getApplicationContext());
        // The stores are only opened here, and each needs a CryptoHelper before it reads or writes
        // values; the count check below reads keys without decrypting anything.
        unsentRequestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-unsent-request", getApplicationContext());
        responseStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-response", getApplicationContext());
        requestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-request", getApplicationContext());

        //check if there are any pending requests to send
        if (unsentRequestStorage.getNumberElements() < 1) {
            customLog.i(TAG, "BG Sync started. No pending requests to send in storage. Skipping background sync.");
            return Result.success();
        }

        // Check connectivity
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info                        = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all, so the job ends as a success.
        if (info == null) {
            customLog.i(TAG, "BG Sync started. No connectivity. Skipping background sync.");
            return Result.success();
        }


        // With 256 bits, setKey expects a decoded secret of 32 bytes.
        this.cryptoHelper = new CryptoHelper(256);
        this.unsentRequestStorage.setCryptoHelper(this.cryptoHelper);
        this.requestStorage.setCryptoHelper(this.cryptoHelper);
        this.responseStorage.setCryptoHelper(this.cryptoHelper);

        Set<Integer> retriableStatuses  = new HashSet<>();
        int timeoutSeconds              = 60;
        Map<String, Object> mapMultiType = getInputData().getKeyValueMap();

        HashMap<String, String> configurationData = new HashMap<>();

        for (Map.Entry<String, Object> entry : mapMultiType.entrySet()) {
            // Every input value, numbers and booleans included, is kept in its string form; for
            // example, the integer 30 becomes "30".
            configurationData.put(entry.getKey(), entry.getValue().toString());
        }

        // A missing secret leaves the helper uninitialized, but that is only checked after the
        // status list is parsed below.
        this.cryptoHelper.setKey(configurationData.get("secret"));

        String timeoutStr = configurationData.get("bgTimeoutSeconds");
        if (timeoutStr != null) {
            // A non-numeric value throws NumberFormatException, which this method does not catch.
            timeoutSeconds = Integer.parseInt(timeoutStr);
        }
        customLog.d(TAG, "Network timeout set to " + timeoutSeconds + " seconds.");

        try {
            // Expects a JSON array of integers such as [500,503]; any element that is not an
            // integer fails the whole job.
            JSONArray retriableStatusesJson = new JSONArray(configurationData.get("retriableStatuses"));
            for (int i = 0; i < retriableStatusesJson.length(); i++) {
                retriableStatuses.add(retriableStatusesJson.getInt(i));
            }
        } catch (JSONException | NullPointerException e) {
            // A missing list is null text, which the parser rejects with NullPointerException.
            customLog.e(TAG, "Error parsing configuration.");
            return Result.failure();
        }

        if (!this.cryptoHelper.isInitialized()) {
            customLog.i(TAG, "CryptoHelper not initialized (key probably not set). Skipping background sync.");
            return Result.success();
        }

        RequestProcesser.processUnsentRequests(configurationData, unsentRequestStorage, requestStorage, responseStorage, timeoutSeconds, retriableStatuses,  getApplicationContext().getFilesDir());
        return Result.success();
    }
}
