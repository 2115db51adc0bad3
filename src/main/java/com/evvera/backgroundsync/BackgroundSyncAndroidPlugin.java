/*
 * Exposes a Cordova action interface for queuing outgoing HTTP requests, sending them, and reading
 * back stored requests and responses, all kept in three encrypted key-value stores that share one
 * CryptoHelper. execute hands each action to the Cordova thread pool. Status, reset, delete and
 * log-cleanup actions run without configuration. Every other action first parses the first
 * parameter as a configuration map, sets the shared encryption key from its secret, validates it
 * and re-enqueues the periodic WorkManager sync before acting. sendRequest writes each request
 * into both the request store and the unsent store under one id, then either drains the unsent
 * store directly through RequestProcesser or hands the send to SendRequestWorker.
 */
package com.evvera.backgroundsync;

import android.app.ActivityManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSyncAndroidPlugin extends CordovaPlugin {

    private static final String TAG = BackgroundSyncAndroidPlugin.class.getSimpleName();

    /**
     * Process-wide logger taken from CustomLog.getInstance() in initialize; used for errors that
     * should outlive logcat.
     */
    private CustomLog customLog;

    /**
     * Kept from initialize for the thread pool and the Activity that the stores, WorkManager and
     * the files directory need.
     */
    private CordovaInterface cordova = null;

    /**
     * Every request ever queued, keyed by the id generated on insert. In this class, entries leave
     * only through deleteRequest or resetState.
     */
    private KeyValueStorage requestStorage = null;

    /**
     * Holds a second copy of each queued request under the same id as in requestStorage; this is
     * the store passed to RequestProcesser for sending.
     */
    private KeyValueStorage unsentRequestStorage = null;

    /**
     * Each value is a JSON object read back with a string "data" field and a "status" field; see
     * getStorageObjects.
     */
    private KeyValueStorage responseStorage = null;

    /**
     * Single instance passed to all three stores, so the key set in parseConfiguration applies to
     * every store at once.
     */
    private CryptoHelper cryptoHelper = null;

    static final String ACTION_SEND_REQUEST = "sendRequest";

    static final String ACTION_CHECK_STATUS = "checkStatus";

    static final String ACTION_GET_RESPONSES = "getResponses";

    static final String ACTION_GET_PENDING_REQUESTS = "getPendingRequests";

    static final String ACTION_GET_REQUESTS = "getRequests";

    static final String ACTION_DELETE_REQUEST = "deleteRequest";

    static final String ACTION_RESET_STATE = "resetState";

    static final String ACTION_DELETE_RESPONSE = "deleteResponse";

    static final String ACTION_CLEAN_OLD_LOGS = "cleanOldLogs";

    static final String CONFIG_KEY_SECRET = "secret";

    static final String CONFIG_KEY_PATIENT_KEY = "patientKey";

    static final String CONFIG_KEY_TRIAL_ID = "trialId";

    static final String CONFIG_KEY_ACTIVATED = "activated";

    static final String CONFIG_KEY_TERMINAL_ID = "terminalId";

    static final String CONFIG_KEY_PATIENT_ID = "patientId";

    static final String CONFIG_KEY_USER_ID = "userId";

    static final String CONFIG_KEY_USER_PROFILE = "userProfileId";

    static final String CONFIG_KEY_APP_VERSION = "appVersion";

    static final String CONFIG_KEY_DEVICE_TYPE = "deviceType";

    static final String CONFIG_KEY_OPERATING_SYSTEM_VERSION = "operatingSystemVersion";

    static final String CONFIG_KEY_FG_TIMEOUT = "fgTimeoutSeconds";

    static final String CONFIG_KEY_BG_TIMEOUT = "bgTimeoutSeconds";

    static final String CONFIG_KEY_URL_PATH = "urlPath";

    static final String CONFIG_KEY_SYNC_INTERVAL = "syncIntervalSeconds";

    static final String CONFIG_KEY_RETRIABLE = "retriableStatuses";

    static final String CONFIG_KEY_RECORDING_UPLOAD_URL = "recordingUploadUrl";

    static final String CONFIG_KEY_RECORDING_FILES_DIR = "recordingFilesDir";

    /**
     * Actions that must carry a configuration object as parameter 0; they go through parsing,
     * validation and periodic-sync setup before running.
     */
    static final Set<String> ACTIONS_REQUIRING_VALID_CONFIG;

    /**
     * Every action name execute reports as supported; it is the four configuration actions plus
     * five maintenance actions.
     */
    static final Set<String> ACTIONS;

    static {
        // The configuration set is filled first because ACTIONS copies it with addAll at the end
        // of this block.
        ACTIONS_REQUIRING_VALID_CONFIG = new HashSet<>();
        ACTIONS_REQUIRING_VALID_CONFIG.add(ACTION_SEND_REQUEST);
        ACTIONS_REQUIRING_VALID_CONFIG.add(ACTION_GET_RESPONSES);
        ACTIONS_REQUIRING_VALID_CONFIG.add(ACTION_GET_PENDING_REQUESTS);
        ACTIONS_REQUIRING_VALID_CONFIG.add(ACTION_GET_REQUESTS);

        ACTIONS = new HashSet<>();
        ACTIONS.add(ACTION_CHECK_STATUS);
        ACTIONS.add(ACTION_DELETE_RESPONSE);
        ACTIONS.add(ACTION_DELETE_REQUEST);
        ACTIONS.add(ACTION_RESET_STATE);
        ACTIONS.add(ACTION_CLEAN_OLD_LOGS);
        ACTIONS.addAll(ACTIONS_REQUIRING_VALID_CONFIG);
    }

    /**
     * Builds the three stores with distinct names over the same CryptoHelper, points CustomLog at
     * the Activity's base context, then schedules a log cleanup. CustomLog must get its context
     * before the cleanup is queued, because the cleanup uses it.
     */
    @Override
    public void initialize(final CordovaInterface cordova,
                           final CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova = cordova;
        // Key material is not available yet; the stores get their key later, when
        // parseConfiguration calls setKey.
        this.cryptoHelper = new CryptoHelper(256);
        this.requestStorage =
                new KeyValueStorageEncryptedSharedPreferences(
                        "backgroundSync-request",
                        cordova.getActivity(),
                        cryptoHelper);
        this.unsentRequestStorage =
                new KeyValueStorageEncryptedSharedPreferences(
                        "backgroundSync-unsent-request",
                        cordova.getActivity(),
                        cryptoHelper);
        this.responseStorage =
                new KeyValueStorageEncryptedSharedPreferences(
                        "backgroundSync-response",
                        cordova.getActivity(),
                        cryptoHelper);
        
        this.customLog = CustomLog.getInstance();
        this.customLog.setContext(cordova.getActivity().getBaseContext());
        this.customLog.d(TAG, "Background Sync plugin - CustomLog initialized");
        
        // Clean old logs on initialization
        try {
            // execute only queues the work on the thread pool, so this catch sees scheduling
            // failures, not failures inside cleanOldLogs. A null callback is passed because the
            // cleanup branch never calls it.
            JSONArray emptyParams = new JSONArray();
            execute(ACTION_CLEAN_OLD_LOGS, emptyParams, null);
        } catch (Exception e) {
            this.customLog.e(TAG, "Error cleaning old logs: " + e.getMessage());
        }
    }

    /**
     * Reads this process's importance via getMyMemoryState. A visible but unfocused app counts as
     * foreground, as does a focused one. sendRequest uses this to choose between sending directly
     * and using WorkManager.
     */
    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * The runnable is queued even for unknown actions, and reports through the callback. The
     * boolean only tells Cordova whether the name is in ACTIONS. For example, "foo" returns false,
     * yet its runnable still runs and reaches the configuration path.
     */
    @Override
    public boolean execute(final String action,
                           final JSONArray params,
                           final CallbackContext callbackContext) {
        Runnable r = getRunnable(action, params, callbackContext);
        this.cordova.getThreadPool().execute(r);
        return ACTIONS.contains(action);
    }
    
    /**
     * Package-private so the work for an action can be built without the thread pool. The branch
     * order matters: maintenance actions return before any configuration is read, so they work
     * even if no secret has ever been supplied.
     */
    Runnable getRunnable(final String action,
                         final JSONArray params,
                         final CallbackContext callbackContext) {

        return new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "Begin to execute in Cordova Thread pool");
                    // Checked before any equals call on action; the later checks call
                    // action.equals, which would throw on null.
                    if (action == null) {
                        callbackContext.error("Received null value for action");
                        return;
                    }

                    Log.d(TAG, String.format("Action: %s", action));

                    // Logs only the ids in each store, then returns their counts, e.g.
                    // {"savedRequests":3,"unsentRequests":1,"savedResponses":2}.
                    if (action.equals(ACTION_CHECK_STATUS)) {
                        printDebugStorageStatuses();
                        callbackContext.success(getStatus());
                        return;
                    }

                    if (action.equals(ACTION_RESET_STATE)) {
                        resetState();
                        callbackContext.success(getStatus());
                        return;
                    }

                    if (action.equals(ACTION_DELETE_RESPONSE)) {
                        String deletedId = deleteResponse(params);
                        callbackContext.success(deletedId);
                        return;
                    }

                    if (action.equals(ACTION_DELETE_REQUEST)) {
                        String deletedId = deleteRequest(params);
                        callbackContext.success(deletedId);
                        return;
                    }
                    
                    // Unlike the other branches, this one returns without calling the callback.
                    if (action.equals(ACTION_CLEAN_OLD_LOGS)) {
                        // This is handled by the CustomLog class
                        customLog.cleanOldLogs();
                        return;
                    }
                    
                    // Parsing also sets the encryption key, so it must run before any branch below
                    // reads or writes a store.
                    HashMap<String, String> configuration = parseConfiguration(params);
                    String configurationErrors = getConfigurationErrors(configuration);

                    // Any non-empty message list stops the action before the periodic sync is
                    // touched; the messages are returned to JavaScript as one string.
                    if (!configurationErrors.isEmpty()) {
                        callbackContext.error(configurationErrors);
                        return;
                    }

                    Log.d(TAG, "Configuration validated.");

                    // Runs on every configured action, replacing the periodic job each time so it
                    // always carries the latest configuration.
                    ensurePeriodicSyncIsRunning(configuration);

                    if (action.equals(ACTION_SEND_REQUEST)) {
                        JSONObject result = sendRequest(params, configuration);
                        callbackContext.success(result);
                    } else if (action.equals(ACTION_GET_RESPONSES)) {
                        JSONArray responses = getStorageObjects(responseStorage, true);
                        callbackContext.success(responses);
                    } else if (action.equals(ACTION_GET_PENDING_REQUESTS)) {
                        JSONArray requests = getStorageObjects(unsentRequestStorage, false);
                        callbackContext.success(requests);
                    } else if (action.equals(ACTION_GET_REQUESTS)) {
                        JSONArray requests = getStorageObjects(requestStorage, false);
                        callbackContext.success(requests);
                    } else {
                        throw new RuntimeException("Action '" + action + "' is not supported");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Exception in plugin: " + t.getMessage());
                    StringWriter errors = new StringWriter();
                    t.printStackTrace(new PrintWriter(errors));
                    Log.d(TAG, "Stack trace: ");
                    Log.d(TAG, errors.toString());
                    callbackContext.error("Error in Android plugin: " + t.getMessage());
                    
                    // Also use CustomLog to ensure the error is logged
                    customLog.e(TAG, "Error executing " + action + ": " + t.getMessage());
                    customLog.e(TAG, "Stack trace: " + errors.toString());
                }
            }
        };
    }

    /**
     * Clears only the three stores; scheduled WorkManager jobs are left in place.
     */
    private void resetState() {
        Log.i(TAG, "Resetting plugin status. Clearing all storages.");
        unsentRequestStorage.clear();
        requestStorage.clear();
        responseStorage.clear();
    }

    /**
     * The response id is read from index 1 of the parameters. A missing or non-string entry
     * becomes a RuntimeException, which the runnable reports as an error. The id is returned to
     * the caller without checking that an entry existed.
     */
    private String deleteResponse(JSONArray params) {
        String responseToRemoveId = null;
        try {
            responseToRemoveId = params.getString(1);
        } catch (JSONException e) {
            throw new RuntimeException("Error parsing response id from parameters: "
                    + e.getMessage(), e);
        }

        Log.d(TAG, String.format("Removing response id: %s", responseToRemoveId));
        responseStorage.removeEntry(responseToRemoveId);
        return responseToRemoveId;
    }

    /**
     * Removes the id from both request stores, so a request that was not yet sent is also dropped
     * from the unsent queue.
     */
    private String deleteRequest(JSONArray params) {
        String requestToRemoveId = null;
        try {
            requestToRemoveId = params.getString(1);
        } catch (JSONException e) {
            throw new RuntimeException("Error parsing request id from parameters: "
                    + e.getMessage(), e);
        }
        Log.d(TAG, String.format("Removing request id: %s", requestToRemoveId));
        requestStorage.removeEntry(requestToRemoveId);
        unsentRequestStorage.removeEntry(requestToRemoveId);
        return requestToRemoveId;
    }

    /**
     * Turns each entry of a store, in getAllSorted order, into {requestId, data}; response entries
     * also get responseId and statusCode. For example, a response value
     * {"data":"{\"a\":1}","status":"200"} under key k becomes
     * {"requestId":k,"responseId":k,"statusCode":"200","data":{"a":1}}. A request value from
     * sendRequest, such as {"body":..,"url":..,"authHeader":..}, becomes the data object itself.
     */
    private JSONArray getStorageObjects(KeyValueStorage storage,
                                        boolean isResponses) {
        JSONArray objects = new JSONArray();
        for (HashMap.Entry<String, String> entry : storage.getAllSorted().entrySet()) {
            JSONObject object = new JSONObject();
            try {
                object.put("requestId", entry.getKey());
                String stringData;
                if (isResponses) {
                    JSONObject responseObject = new JSONObject(entry.getValue());
                    stringData = responseObject.getString("data");
                    object.put("responseId", entry.getKey());
                    object.put("statusCode", responseObject.getString("status"));
                } else {
                    stringData = entry.getValue();
                }
                if (stringData.length() > 0 && stringData.startsWith("{")
                        || stringData.startsWith("[")) {
                    object.put("data", stringData.startsWith("[") ? new JSONArray(stringData) : new JSONObject(stringData));
                } else {
                    object.put("data", JSONObject.NULL);
                }
            } catch (JSONException e) {
                Log.w(TAG, String.format("Object id: [%1$s] in " +
                        "storage: [%2$s] does not have valid JSON content. Will not include " +
                        "object in results.", entry.getKey(), storage.getName()));
                continue;
            }
            objects.put(object);
        }
        return objects;
    }

    /**
     * Only keys are logged, so no decrypted request or response content is written to logcat here.
     */
    private void printDebugStorageStatuses() {
        Log.d(TAG, "Printing ids of entries in backgroundSync-request");
        for (String key : requestStorage.getAllSorted().keySet()) {
            Log.d(TAG, key);
        }
        Log.d(TAG, "Printing ids of entries in backgroundSync-unsent-request");
        for (String key : unsentRequestStorage.getAllSorted().keySet()) {
            Log.d(TAG, key);
        }
        Log.d(TAG, "Printing ids of entries in backgroundSync-response");
        for (String key : responseStorage.getAllSorted().keySet()) {
            Log.d(TAG, key);
        }
    }

    /**
     * Copies every key of the first parameter into a string map using getString. retriableStatuses
     * is therefore kept as text and later parsed back with new JSONArray.
     */
    private HashMap<String, String> parseConfiguration(final JSONArray params) {
        Log.d(TAG, "parseConfiguration");
        HashMap<String, String> parsedConfiguration = new HashMap<>();
        try {
            // Throws if parameter 0 is missing or not an object; the RuntimeException below
            // carries the JSON message to the caller.
            JSONObject configuration = params.getJSONObject(0);
            Iterator<String> configurationKeys = configuration.keys();
            while (configurationKeys.hasNext()) {
                String configurationKey = configurationKeys.next();
                Log.d(TAG, String.format("Have configuration key: %s.", configurationKey));
                parsedConfiguration.put(configurationKey, configuration.getString(configurationKey));
            }
        } catch (JSONException e) {
            throw new RuntimeException("Valid JSON configuration object should always be the " +
                    "first parameter: " + e.getMessage(), e);
        }
        Log.d(TAG, "Setting key for CryptoHelper.");
        // The key is set before validation runs, on every configured action, so the stores use the
        // secret from the most recent call.
        this.cryptoHelper.setKey(parsedConfiguration.get(CONFIG_KEY_SECRET));
        Log.d(TAG, "Encryption key set.");
        return parsedConfiguration;
    }

    /**
     * Runs every check independently and concatenates the messages, so one call reports all
     * problems at once. An empty string means valid. The base64 decode of the secret is attempted
     * only when activated is exactly "true".
     */
    private String getConfigurationErrors(final Map<String, String> configuration) {
        String activated = configuration.get(CONFIG_KEY_ACTIVATED);
        StringBuilder configurationErrors = new StringBuilder();

        String secret = configuration.get(CONFIG_KEY_SECRET);
        if (secret == null || secret.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_SECRET + "' not given or not valid. ");
        } else {
            Base64Helper base64Helper = new Base64Helper();
            if (activated != null) {
                try {
                    // A value such as "TRUE" or "1" skips the decode check entirely.
                    if (activated.equals("true")) {
                        base64Helper.decodeStringToBytes(secret);
                    }
                } catch (IllegalArgumentException e) {
                    configurationErrors.append("Configuration 'secret' is not valid base64, "
                            + "unable to decode. ");
                }
            }
        }

        String patientKey = configuration.get(CONFIG_KEY_PATIENT_KEY);
        if (patientKey == null || patientKey.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_PATIENT_KEY + "' not given or not valid. ");
        } else {
            Base64Helper base64Helper = new Base64Helper();
            if (activated != null) {
                try {
                    if (activated.equals("true")) {
                        base64Helper.decodeStringToBytes(secret);
                    }
                } catch (IllegalArgumentException e) {
                    configurationErrors.append("Configuration 'patient' is not valid base64, "
                            + "unable to decode. ");
                }
            }
        }

        String trialId = configuration.get(CONFIG_KEY_TRIAL_ID);
        if (trialId == null || trialId.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_TRIAL_ID + "' not given or not valid. ");
        }

        String terminalId = configuration.get(CONFIG_KEY_TERMINAL_ID);
        if (terminalId == null || terminalId.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_TERMINAL_ID + "' not given or not valid. ");
        }

        String patientId = configuration.get(CONFIG_KEY_PATIENT_ID);
        if (patientId == null || patientId.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_PATIENT_ID + "' not given or not valid. ");
        }

        String appVersion = configuration.get(CONFIG_KEY_APP_VERSION);
        if (appVersion == null || appVersion.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_APP_VERSION + "' not given or not valid. ");
        }

        String urlPath = configuration.get(CONFIG_KEY_URL_PATH);
        if (urlPath == null || urlPath.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_URL_PATH + "' not given or not valid. ");
        }

        String deviceType = configuration.get(CONFIG_KEY_DEVICE_TYPE);
        if (deviceType == null || deviceType.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_DEVICE_TYPE + "' not given or not valid. ");
        }

        String osVersion = configuration.get(CONFIG_KEY_OPERATING_SYSTEM_VERSION);
        if (osVersion == null || osVersion.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_OPERATING_SYSTEM_VERSION + "' not given or not valid. ");
        }

        String recordingUploadUrl = configuration.get(CONFIG_KEY_RECORDING_UPLOAD_URL);
        if (recordingUploadUrl == null || recordingUploadUrl.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_RECORDING_UPLOAD_URL + "' not given or not valid. ");
        }

        String recordingFilesDir = configuration.get(CONFIG_KEY_RECORDING_FILES_DIR);
        if (recordingFilesDir == null || recordingFilesDir.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_RECORDING_FILES_DIR + "' not given or not valid. ");
        }

        // For example, "30" passes; "30.5", " 30" and "" all fail.
        String fgTimeoutSeconds = configuration.get(CONFIG_KEY_FG_TIMEOUT);
        if (fgTimeoutSeconds == null || fgTimeoutSeconds.length() < 1
                || !isValidInteger(fgTimeoutSeconds)) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_FG_TIMEOUT + "' not given or not valid. ");
        }

        String bgTimeoutSeconds = configuration.get(CONFIG_KEY_BG_TIMEOUT);
        if (bgTimeoutSeconds == null || bgTimeoutSeconds.length() < 1
                || !isValidInteger(bgTimeoutSeconds)) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_BG_TIMEOUT + "' not given or not valid. ");
        }

        // Validation guarantees that ensurePeriodicSyncIsRunning can parse this value without a
        // NumberFormatException.
        String syncIntervalSeconds = configuration.get(CONFIG_KEY_SYNC_INTERVAL);
        if (syncIntervalSeconds == null || syncIntervalSeconds.length() < 1
                || !isValidInteger(syncIntervalSeconds)) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_SYNC_INTERVAL + "' not given or not valid. ");
        }

        // Must be a JSON array text whose elements all read as ints. For example, "[500,503]"
        // passes, while "500" or "[\"x\"]" fail with the same message.
        String retriableStatuses = configuration.get(CONFIG_KEY_RETRIABLE);
        if (retriableStatuses == null || retriableStatuses.length() < 1) {
            configurationErrors.append("Required configuration '"
                    + CONFIG_KEY_RETRIABLE + "' not given or not valid. ");
        } else {
            try {
                JSONArray statuses = new JSONArray(retriableStatuses);
                for (int i = 0; i < statuses.length(); ++i) {
                    statuses.getInt(i);
                }
            } catch (JSONException e) {
                configurationErrors.append("Required configuration '"
                        + CONFIG_KEY_RETRIABLE + "' not given or not valid. ");
            }
        }

        return configurationErrors.toString();
    }

    /**
     * Integer.parseInt also rejects values outside int range, such as "3000000000", and values
     * with surrounding spaces.
     */
    private boolean isValidInteger(String intAsString) {
        try {
            Integer.parseInt(intAsString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * These three counts feed getStatus.
     */
    private int getNumberOfRequests() {
        return requestStorage.getNumberElements();
    }

    private int getNumberOfUnsentRequests() {
        return unsentRequestStorage.getNumberElements();
    }

    private int getNumberOfSavedResponses() {
        return responseStorage.getNumberElements();
    }

    /**
     * Copies the whole configuration into the worker's input Data and enqueues
     * BackgroundSyncWorker under the unique name "BackgroundSyncWork". The REPLACE policy means at
     * most one such periodic job exists, and each call swaps in the new configuration.
     */
    private void ensurePeriodicSyncIsRunning(HashMap<String, String> configuration) {
        try {
            Log.d(TAG, "Ensuring that periodic sync is running.");
            
            // Create input data for the worker
            Data.Builder inputData = new Data.Builder();
            for (Map.Entry<String, String> entry : configuration.entrySet()) {
                // Data holds only the string values here; the worker has to read them back by the
                // same configuration keys.
                inputData.putString(entry.getKey(), entry.getValue());
            }
            Data data = inputData.build();
            
            // Get sync interval from configuration or use default
            String syncIntervalStr = configuration.get(CONFIG_KEY_SYNC_INTERVAL);
            // The 600-second fallback applies only when the key is absent. WorkManager raises
            // periodic intervals below its 15-minute minimum to that minimum, so 600 seconds
            // actually runs every 15 minutes.
            int intervals = 600; // Default 10 minutes
            if (syncIntervalStr != null) {
                intervals = Integer.parseInt(syncIntervalStr);
            }
            
            // Define constraints
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();
            
            // Create periodic work request
            PeriodicWorkRequest periodicSync = new PeriodicWorkRequest.Builder(
                    BackgroundSyncWorker.class, intervals, TimeUnit.SECONDS)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build();
            
            // Enqueue in WorkManager
            WorkManager workManager = WorkManager.getInstance(cordova.getActivity());
            // Uses the Activity as the WorkManager context, so initialize must have run before
            // this is called.
            workManager.enqueueUniquePeriodicWork(
                    "BackgroundSyncWork",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicSync);
        } catch (Exception e) {
            // Failures here are logged only, so the requested action still runs even if scheduling
            // failed.
            customLog.e(TAG, "Error ensuring periodic sync is running: " + e.getMessage());
        }
    }

    /**
     * Expects params [config, body, url, authHeader, optional extras]. Index 4, when present, is a
     * JSON array text in which each element becomes a separate request. Only the main request's id
     * is returned. The status is "ok" or "fail", taken from the send path that was used.
     */
    private JSONObject sendRequest(final JSONArray params,
                                   Map<String, String> configuration) {
        String preprocessedRequestBody;
        String url;
        String authHeader;
        JSONArray additionalRequestData = null;
        try {
            preprocessedRequestBody = params.getString(1);
            url = params.getString(2);
            authHeader = params.getString(3);

            String additionalRequestDataString = null;
            // The length check keeps four-element calls valid; getString(4) would otherwise throw
            // for a missing index.
            if (params.length() > 4) {
                additionalRequestDataString = params.getString(4);
            }
            if (additionalRequestDataString != null) {
                additionalRequestData = new JSONArray(additionalRequestDataString);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Cannot parse given parameters.", e);
        }

        // newId is the id of the main request and is returned to the caller as requestId.
        String newId;
        boolean sendStatus;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("body", preprocessedRequestBody);
            requestObject.put("url", url);
            requestObject.put("authHeader", authHeader);
            // The id generated by requestStorage is reused as the key in unsentRequestStorage.
            // This shared id is what lets deleteRequest and the caller address both copies.
            newId = requestStorage.putStringValueWithGeneratedKey(requestObject.toString());
            unsentRequestStorage.putStringValue(newId, requestObject.toString());

            // Store an additional request, with its own generated id, for each extra data element.
            if (additionalRequestData != null) {
                for (int i = 0; i < additionalRequestData.length(); ++i) {
                    // Each extra element is built into a full request string from that element
                    // plus the configuration, separately from the main body.
                    String additionalProcessedRequest =
                            RequestProcesser.buildRequestFromExtraData(
                                    additionalRequestData.getJSONObject(i), configuration);
                    String additionalId =
                            requestStorage.putStringValueWithGeneratedKey(additionalProcessedRequest);
                    unsentRequestStorage.putStringValue(additionalId, additionalProcessedRequest);
                }
            }

            // In the foreground or below API 35, process the unsent requests directly;
            // otherwise hand the sending over to WorkManager.
            if (isInForeground() || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // read retriable statuses
                Set<Integer> retriableStatuses = new HashSet<Integer>();
                try {
                    JSONArray configurationRetriableStatuses = new JSONArray(configuration.get(CONFIG_KEY_RETRIABLE));
                    for (int i = 0; i < configurationRetriableStatuses.length(); i++) {
                        retriableStatuses.add(configurationRetriableStatuses.getInt(i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing configuration: " + e.getMessage());
                    // Continue with empty retriableStatuses set
                }
                
                // Get the files directory
                File filesDir = cordova.getActivity().getApplicationContext().getFilesDir();

                // The default is used only if the key is absent or unparsable; validation normally
                // ensures a parsable value. The background timeout is not read on this path.
                int foregroundTimeoutSeconds = 60; // Default value
                if (configuration.get(CONFIG_KEY_FG_TIMEOUT) != null) {
                    try {
                        foregroundTimeoutSeconds = Integer.parseInt(configuration.get(CONFIG_KEY_FG_TIMEOUT));
                    } catch (NumberFormatException e) {
                        customLog.e(TAG, "Invalid number format for CONFIG_KEY_FG_TIMEOUT, using default value of 60 seconds.");
                    }
                }


                // Runs synchronously on this pool thread, so the JavaScript callback waits for the
                // send. RequestProcesser is given the whole unsent store, not just the requests
                // added above.
                sendStatus = RequestProcesser.processUnsentRequests(
                        configuration, unsentRequestStorage, requestStorage, responseStorage, foregroundTimeoutSeconds, retriableStatuses, filesDir);

            } else {
                // Send through a WorkManager worker.
                Data.Builder inputData = new Data.Builder();
                // Alongside the configuration, the worker receives only the main request's id, not
                // the ids of the extra requests.
                inputData.putString("requestId", newId);
                for (Map.Entry<String, String> entry : configuration.entrySet()) {
                    inputData.putString(entry.getKey(), entry.getValue());
                }
                Data data = inputData.build();
                WorkManagerWrapper workManagerWrapper = new WorkManagerWrapper(cordova.getActivity());
                // The boolean returned by executeWork becomes the status reported to the caller.
                sendStatus = workManagerWrapper.executeWork(data, SendRequestWorker.class);
            }

        } catch (JSONException e) {
            throw new RuntimeException("Cannot form JSON object to persist", e);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Generating request failed", e);
        }

        // Create and return the correct JSONObject
        JSONObject result = new JSONObject();
        // For example, a successful direct send returns {"status":"ok","requestId":newId}.
        String status = sendStatus ? "ok" : "fail";
        try {
            result.put("status", status);
            result.put("requestId", newId);
        } catch (JSONException e) {
            customLog.e(TAG, "Error creating result JSON object: " + e.getMessage());
        }
        return result;
    }

    /**
     * A JSONException here becomes a RuntimeException that the runnable turns into a callback
     * error.
     */
    private JSONObject getStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("savedRequests", getNumberOfRequests());
            status.put("unsentRequests", getNumberOfUnsentRequests());
            status.put("savedResponses", getNumberOfSavedResponses());
        } catch (JSONException e) {
            throw new RuntimeException("Failed to get unsent request or saved responses status "
                    + e.getMessage(), e);
        }
        return status;
    }
}
