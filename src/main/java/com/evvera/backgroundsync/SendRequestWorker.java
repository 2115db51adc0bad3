/*
 * Background WorkManager job that looks up a stored request by the "requestId" input value, checks
 * its fields and then hands sending to RequestProcesser. The input data doubles as configuration:
 * every key becomes a string, the "secret" value keys one CryptoHelper shared by three encrypted
 * stores, and "retriableStatuses" and "fgTimeoutSeconds" tune sending. A true result from
 * processing succeeds and drops the request from the unsent store, false asks WorkManager to
 * retry, and a missing or malformed request fails without retry.
 */
package com.evvera.backgroundsync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestWorker extends Worker {
    private final CustomLog customLog = CustomLog.getInstance();
    private static final String TAG = "SendRequestWorker";
    /**
     * Input-data key whose value becomes the CryptoHelper key for all three stores opened in
     * doWork.
     */
    static final String CONFIG_KEY_SECRET = "secret";

    public SendRequestWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Gives the shared CustomLog instance this worker's context before doWork logs anything.
        this.customLog.setContext(context);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String requestId = getInputData().getString("requestId");
        // Each input value is stored in its toString form, so numbers and booleans arrive as text
        // and are parsed back below for the timeout and status list.
        Map<String, String> configuration = new HashMap<>();
        for (Map.Entry<String, Object> entry : getInputData().getKeyValueMap().entrySet()) {
            configuration.put(entry.getKey(), entry.getValue().toString());
        }
        // The request, unsent-request and response stores all share this helper, so all of them
        // are read and written with the key from the "secret" input value.
        CryptoHelper cryptoHelper = new CryptoHelper(256);
        String secret = configuration.get(CONFIG_KEY_SECRET);
        cryptoHelper.setKey(secret);
        KeyValueStorageEncryptedSharedPreferences requestStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-request", getApplicationContext(), cryptoHelper);
        KeyValueStorageEncryptedSharedPreferences unsentRequestsStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-unsent-request", getApplicationContext(), cryptoHelper);
        KeyValueStorageEncryptedSharedPreferences responseStorage = new KeyValueStorageEncryptedSharedPreferences("backgroundSync-response", getApplicationContext(), cryptoHelper);

        String requestJSONStr = requestStorage.getStringValue(requestId);
        // Without a stored request there is nothing to send, and failure() ends the work without
        // another attempt.
        if (requestJSONStr==null) {
            customLog.e(TAG, "Request not found in storage.");
            return Result.failure();
        }
        try {
            JSONObject request = new JSONObject(requestJSONStr);
            // Validate that the stored request has all required fields
            String url = request.getString("url");
            String authHeader = request.getString("authHeader");
            String requestBodyStr = request.getString("body");

            // Expected as a JSON array of integers, e.g. "[500,503]" gives {500, 503}; a parse
            // error is only logged, keeping whatever codes were added before it, so sending
            // continues with those or with none.
            Set<Integer> retriableStatusCodes= new HashSet<>();
            try {
                JSONArray statusCodeListStr = new JSONArray(configuration.get("retriableStatuses"));
                for (int i = 0; i < statusCodeListStr.length(); i++) {
                    retriableStatusCodes.add(statusCodeListStr.getInt(i));
                }
            } catch (JSONException e) {
                customLog.e(TAG, "Error parsing configuration: " + e.getMessage());
            }

            File dataDir = getApplicationContext().getFilesDir();

            // Timeout in seconds passed on to RequestProcesser; a value that does not parse as an
            // int keeps 60, e.g. "90" gives 90 but "1.5" gives 60.
            int timeout = 60;
            if (configuration.get("fgTimeoutSeconds") != null) {
                try {
                    timeout = Integer.parseInt(Objects.requireNonNull(configuration.get("fgTimeoutSeconds")));
                } catch (Exception e) {
                    customLog.e(TAG, "Invalid number format for CONFIG_KEY_FG_TIMEOUT, using default value of 60 seconds.");
                }
            }

            // The single boolean decides the outcome: true removes this request's entry from the
            // unsent store and succeeds, false leaves it in place and returns retry() so
            // WorkManager schedules another run.
            boolean processedSuccessfully = RequestProcesser.processUnsentRequests(configuration, unsentRequestsStorage, requestStorage, responseStorage, timeout, retriableStatusCodes, dataDir);
            if (processedSuccessfully) {
                unsentRequestsStorage.removeEntry(requestId);
                return Result.success();
            } else {
                customLog.e(TAG, "Request failed.");
                return Result.retry();
            }

        }catch (JSONException e) {
            // A stored request that is not valid JSON or lacks url, authHeader or body fails for
            // good, since a retry would read the same data.
            customLog.e(TAG, "Error parsing request JSON: " + e.getMessage());
            return Result.failure();
        }
    }
}
