/*
 * Cordova plugin that turns JavaScript actions into Bluetooth LE calls on blefw and reports
 * results through one shared callback context. execute stores the call's first argument as
 * configObject, then device actions check runtime permissions. Without them it asks the system,
 * before Android 12 possibly after a disclosure dialog, and the client later receives an error
 * result such as RETRY. With them it dispatches a numbered request code. Device operations run on
 * Cordova's thread pool, and their handlers reach the static performCallBack overloads, which send
 * one JSON result. Stream updates and log entries instead reach the page as global JavaScript run
 * on the UI thread.
 */
package com.lansatra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lansatra.SignantBLEFW.ClearTrendDataCompletionHandler;
import com.lansatra.SignantBLEFW.GetLatestMeasurementCompletionHandler;
import com.lansatra.SignantBLEFW.ManufacturerData;
import com.lansatra.SignantBLEFW.MasimoPulseOxTrend;
import com.lansatra.SignantBLEFW.PayLoad;
import com.lansatra.SignantBLEFW.SetTimeCompletionHandler;
import com.lansatra.SignantBLEFW.SignantBLEFWConfiguration;
import com.lansatra.SignantBLEFW.SignantBLEFWError;
import com.lansatra.SignantBLEFW.SignantBLEFWListener;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignantBLE extends CordovaPlugin implements SignantBLEFWListener, SignantBLELoggerListener {

    /**
     * Static and replaced by every call of an action that answers, so each result goes to the
     * context of the most recent such call, even from an earlier asynchronous operation.
     */
    private static CallbackContext mCallbackContext;

	private static final String TAG = "SignantBLE";

    private static final String DEFAULT_MESSAGE = "TrialMax requires location data access to enable bluetooth scanning even when the app is not in use.";
    private static final String DEFAULT_POSITIVE_BTN_TXT = "Accept";
    private static final String DEFAULT_NEGATIVE_BTN_TXT = "Deny";
    /**
     * From Android 12 (API S) scanning needs the scan and connect runtime permissions; earlier
     * versions need only fine location.
     */
    private static final String[] ANDROID12_BLE_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT };
    private static final String[] ANDROID11_BLE_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Both are created in initialize and are null before it runs.
     */
    private SignantBLEFW blefw;
    private SignantBLELogger logger;
    /**
     * Replaced on each execute call by its first argument or an empty object; executeOnRequestCode
     * and initProminentDisclosureTexts read it during that same call.
     */
    private JSONObject configObject = new JSONObject();
    /*
     * Enable on requestPermission as flag to show prominent disclosure for first time.
     * 
     * Default TRUE
     */
    private boolean shouldShowPromDialog = true;
    private String prominentDisclosureBodyMsg = DEFAULT_MESSAGE;
    private String prominentDisclosurePBtnTxt = DEFAULT_POSITIVE_BTN_TXT;
    private String prominentDisclosureNBtnTxt = DEFAULT_NEGATIVE_BTN_TXT;
    
    /**
     * The logger gets this plugin as its listener, so log lines go to the page; blefw gets it as
     * its listener for updateCallBack.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        logger = new SignantBLELogger(this);
        blefw = new SignantBLEFW(this.webView.getContext(), this, logger);
        logger.debug(TAG, "Initializing SignantBLE");
    }

    /**
     * Walks the results in order and stops at the first problem. A denied permission gives an
     * error whose code is looked up from the permission name. A granted permission while Bluetooth
     * is off gives BLUETOOTH_DISABLED. Otherwise a RETRY error tells the client to call the action
     * again, because the requested operation is not resumed here.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        logger.debug(TAG, "Inside onRequestPermissionResult");
        // Checks run per permission: with [SCAN granted, CONNECT denied] and Bluetooth off, i = 0
        // already returns BLUETOOTH_DISABLED. An empty permissions array skips the loop and yields
        // RETRY.
        for (int i = 0; i < permissions.length; i++) {
            String permissionString = permissions[i];
            int grantResult = grantResults[i];
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                logger.debug(TAG, "User rejected " + permissionString);
                /*
                 * Updates the prominent param,
                 *
                 * Evaluates, if the prominent prompt dialog should be shown.
                 *
                 * If shouldShowPromDialog is returned FALSE than set shouldShowPromDialog to FALSE.
                 *
                 * OTHERWISE on re-exec of this block it will show redundant prompts.
                 */
                shouldShowPromDialog = cordova.getActivity().shouldShowRequestPermissionRationale(permissionString);
                performCallBack(new SignantBLEFWError(
                        SignantBLEFWError.ErrorCodes.valueOfError(permissionString),
                        permissionString + " permission not granted."));
                return;
            } else if (grantResult == PackageManager.PERMISSION_GRANTED && !blefw.isBluetoothEnabled()) {
                logger.debug(TAG, "User allowed " + permissionString + ", but BLUETOOTH_DISABLED");
                performCallBack(new SignantBLEFWError(SignantBLEFWError.ErrorCodes.BLUETOOTH_DISABLED, "BLUETOOTH_DISABLED bluetooth is off."));
                return;
            }
        }
        logger.debug(TAG, "Got permissions. Let the client retry");
        performCallBack(new SignantBLEFWError(
                SignantBLEFWError.ErrorCodes.RETRY,
                "RETRY after permission granted"));
    }

    /**
     * True only when allMatch finds every permission of the running version's set granted.
     */
    private boolean hasBluetoothPermissions() {
        return Arrays.stream(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ANDROID12_BLE_PERMISSIONS : ANDROID11_BLE_PERMISSIONS)
                .allMatch(cordova::hasPermission);
    }

    @Override
    public void updateCallBack(PayLoad data) {
        // The payload JSON is placed inside a single-quoted JavaScript string, so it is escaped
        // before being spliced in.
        executeGlobalJavascript("navigator.SignantBLE.updateCallBack('" + escapeForJsLiteral(data.toJSON().toString()) + "');");
    }

    public void logCallBack(LogEntry logEntry) throws JSONException {
        executeGlobalJavascript("navigator.SignantBLE.logCallBack('" + escapeForJsLiteral(logEntry.toJSON().toString()) + "');");
    }

    private static String escapeForJsLiteral(String json) {
        return json.replace("'", "\\'")
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * WebView may only be used on the UI thread, and callers such as blefw's listener calls or
     * pool threads may run elsewhere.
     */
    private void executeGlobalJavascript(final String jsString) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + jsString);
            }
        });
    }

    /**
     * Timeouts in the config are seconds and become milliseconds; for example searchTimeout 10
     * gives 10000, and a missing key gives 30000. The configuration is built for every code but
     * passed only by codes 4 to 7. An unknown code does nothing.
     */
    private void executeOnRequestCode(int requestCode) {
        int searchTimeoutMs = configObject.optInt("searchTimeout", 30) * 1000;
        int measurementTimeoutMs = configObject.optInt("measurementTimeout", 60) * 1000;
        JSONObject filter = configObject.optJSONObject("filter");

        // These defaults apply when filter is absent; a filter missing a key falls back to the
        // same value.
        String deviceNameRegex = "MightySat";
        String deviceHardwareAddress = "";

        if (filter != null) {
            deviceNameRegex = filter.optString("deviceNameRegex", "MightySat");
            deviceHardwareAddress = filter.optString("deviceHardwareAddress", "");
        }

        SignantBLEFWConfiguration signantBLEFWConfiguration = new SignantBLEFWConfiguration(deviceNameRegex, deviceHardwareAddress,
                searchTimeoutMs, measurementTimeoutMs);
        switch (requestCode) {
            case 1:
                // Codes 1 to 3 call blefw on the calling thread and send no plugin result from
                // here.
                blefw.startScanning();
                break;
            case 2:
                blefw.startStreaming();
                break;
            case 3:
                blefw.sendStopStream();
                break;
            case 4:
                // Runs on the pool so execute returns without waiting for the device. The handlers
                // answer whichever context is current when they finish.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        blefw.getLatestMeasurement(signantBLEFWConfiguration, new GetLatestMeasurementCompletionHandler() {
                            @Override
                            public void success(ManufacturerData data, MasimoPulseOxTrend trend) {
                                SignantBLE.performCallBack(data, trend);
                            }

                            @Override
                            public void failure(SignantBLEFWError error) {
                                SignantBLE.performCallBack(error);
                            }
                        });
                    }
                });
                break;
            case 5:
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        blefw.clearMeasurements(signantBLEFWConfiguration, new ClearTrendDataCompletionHandler() {
                            @Override
                            public void success() {
                                // A successful clear answers OK with {"result":"ok"}.
                                SignantBLE.performCallBack(PluginResult.Status.OK, object -> object.putOpt("result", "ok"));
                            }

                            @Override
                            public void failure(SignantBLEFWError error) {
                                SignantBLE.performCallBack(error);
                            }
                        });
                    }
                });
                break;
            // scanAndSetTime and setTime take the same path.
            case 6:
            case 7:
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        blefw.setTime(signantBLEFWConfiguration, new SetTimeCompletionHandler() {
                            @Override
                            public void success(ManufacturerData data) {
                                SignantBLE.performCallBack(data);
                            }

                            @Override
                            public void failure(SignantBLEFWError error) {
                                SignantBLE.performCallBack(error);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Cordova delivers the system's answer to onRequestPermissionResult.
     */
    private void requestBluetoothPermissions(int requestCode) {
        Log.d(TAG, "Requesting BLUETOOTH perms ...");
        cordova.requestPermissions(this, requestCode, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ANDROID12_BLE_PERMISSIONS : ANDROID11_BLE_PERMISSIONS);
    }

    /**
     * Context is stored before the checks, so permission errors and RETRY also answer this call.
     * With permissions it runs the code at once. On Android 12 and later it asks the system
     * directly. On earlier versions it shows the disclosure dialog while shouldShowPromDialog is
     * true, which it is until a denial updates it, and otherwise asks directly.
     */
    @SuppressLint("InlinedApi")
    private void conditionallyExecuteRequestCode(int requestCode, CallbackContext callbackContext) {
        // Only the actions that run a request code answer, so only they take over the stored
        // context; a call that answers nothing, such as blockScreenSleep, leaves a running
        // operation's result to its caller.
        mCallbackContext = callbackContext;
        if (hasBluetoothPermissions()) {
            Log.d(TAG, "BLUETOOTH perms applied ...");
            executeOnRequestCode(requestCode);
        } else {
            Log.d(TAG, "BLUETOOTH perms Not applied ...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothPermissions(requestCode);
            } else {
                if (shouldShowPromDialog) {
                    showProminentDisclosureAndRequestPermission(requestCode);
                } else {
                    requestBluetoothPermissions(requestCode);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Accept asks the system. Deny
     * answers LOCATION_PERMISSION_NOT_GRANTED without asking it, and leaves shouldShowPromDialog
     * unchanged, so the next call shows the dialog again.
     */
    @SuppressLint("InlinedApi")
    private void showProminentDisclosureAndRequestPermission(int requestCode) {
        Log.d(TAG, "BLUETOOTH showProminentDisclosureAndRequestPermission ...");
        new AlertDialog.Builder(cordova.getActivity()).setMessage(prominentDisclosureBodyMsg)
            .setPositiveButton(prominentDisclosurePBtnTxt, (dialog, which) -> {
                requestBluetoothPermissions(requestCode);
                // shouldShowPromDialog is updated in onRequestPermissionResult, after an option is selected
            })
            .setNegativeButton(prominentDisclosureNBtnTxt, (dialog, which) -> {
                logger.debug(TAG, "User refused to allow ACCESS_FINE_LOCATION permission");
                SignantBLEFWError.ErrorCodes error = SignantBLEFWError.ErrorCodes.LOCATION_PERMISSION_NOT_GRANTED;
                performCallBack(new SignantBLEFWError(error, "ACCESS_FINE_LOCATION permission not granted."));
                dialog.dismiss();
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Logs diagnostics first; any exception there is swallowed so the action still runs. Returns
     * true for every action, including unknown ones. Unknown actions, initProminentDisclosureTexts
     * and the screen sleep actions send no plugin result.
     */
    @Override
    @SuppressWarnings("deprecation")
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        /*
         * Debug Log: Execution environment
         */
        try {
            logger.debug(TAG, "Execution environment:");
            logger.debug(TAG, "Args for execute(): " + args);
            int osVersion = Build.VERSION.SDK_INT;
            logger.debug(TAG, "Build version: " + osVersion);
            ApplicationInfo applicationInfo = webView.getContext().getApplicationInfo();
            int targetSdkVersionCode = applicationInfo.targetSdkVersion;
            logger.debug(TAG, "Target SDK version: " + targetSdkVersionCode);
            /*
             * Get declared permissions from AndroidManifest.xml
             */
            PackageInfo packageInfo = webView.getContext().getPackageManager().getPackageInfo(
                    "com.evvera.trialmaxapp", PackageManager.GET_PERMISSIONS);
            String[] declaredPermissions = packageInfo.requestedPermissions;
            // Each permission the package requests is checked against this process and logged
            // through logger, so it also reaches the page.
            for (String permission : declaredPermissions) {
                if (webView.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    logger.info(TAG, "Granted permission from AndroidManifest.xml: " + permission);
                } else {
                    logger.warning(TAG, "Ungranted permission from AndroidManifest.xml: " + permission);
                }
            }
        } catch (Exception ignored) {}
        // Overwritten on every call, even by actions that ignore it; getJSONObject throws
        // JSONException when the first argument is not an object.
        configObject = (args != null && args.length() > 0) ? args.getJSONObject(0) : new JSONObject();
        if (action.equals("initProminentDisclosureTexts")) {
            initProminentDisclosureTexts();
        } else if (action.equals("scanForDevices")) {
			conditionallyExecuteRequestCode(1, callbackContext);
        } else if (action.equals("scanAndStream")) {
			conditionallyExecuteRequestCode(2, callbackContext);
        } else if (action.equals("stopStreaming")) {
			conditionallyExecuteRequestCode(3, callbackContext);
        } else if (action.equals("getLatestMeasurement")) {
			conditionallyExecuteRequestCode(4, callbackContext);
        } else if (action.equals("clearMeasurements")) {
			conditionallyExecuteRequestCode(5, callbackContext);
        } else if (action.equals("setTime")) {
			conditionallyExecuteRequestCode(6, callbackContext);
        } else if (action.equals("scanAndSetTime")) {
			conditionallyExecuteRequestCode(7, callbackContext);
        } else if (action.equals("blockScreenSleep")) {
			setScreenSleepPrevention(true);
        } else if (action.equals("unblockScreenSleep")) {
			setScreenSleepPrevention(false);
        }
        return true;
    }

    /**
     * The keep-screen-on flag is set on the UI thread; nothing happens while there is no activity.
     */
    private void setScreenSleepPrevention(boolean prevent) {
        Activity activity = cordova.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (prevent) {
                    webView.getView().setKeepScreenOn(true);
                } else {
                    webView.getView().setKeepScreenOn(false);
                }
            });
        }
    }

    /**
     * Missing keys fall back to the defaults, not the previous texts: a call with only bodyTxt
     * also resets the buttons to Accept and Deny.
     */
    private void initProminentDisclosureTexts() {
		prominentDisclosureBodyMsg = configObject.optString("bodyTxt", DEFAULT_MESSAGE);        
		prominentDisclosurePBtnTxt = configObject.optString("positiveBtnTxt", DEFAULT_POSITIVE_BTN_TXT);        
		prominentDisclosureNBtnTxt = configObject.optString("negativeBtnTxt", DEFAULT_NEGATIVE_BTN_TXT);  
    }

    /**
     * Answers OK with {"device": ..., "measurement": ...}.
     */
    private static void performCallBack(ManufacturerData data, MasimoPulseOxTrend trend) {
        performCallBack(PluginResult.Status.OK, object -> {
            object.putOpt("device", data.toJSON());
            object.putOpt("measurement", trend.toJSON());
        });
    }

    private static void performCallBack(ManufacturerData data) {
        performCallBack(PluginResult.Status.OK, object -> {
            object.putOpt("device", data.toJSON());
        });
    }

    /**
     * Answers with ERROR status and {"error": ...}.
     */
    private static void performCallBack(SignantBLEFWError error) {
        performCallBack(PluginResult.Status.ERROR, object -> {
            object.putOpt("error", error.toJSON());
        });
    }

    /**
     * Drops the result when no context has been stored. A JSONException while building is printed,
     * and whatever was added before it is still sent. The result carries the JSON as a string, so
     * the page receives text.
     */
    private static void performCallBack(PluginResult.Status status, PerformCallBackLambda performCallBack) {
        if (mCallbackContext != null) {
            JSONObject returnObj = new JSONObject();
            try {
                performCallBack.lambda(returnObj);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            PluginResult pluginResult = new PluginResult(status, returnObj.toString());
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Like a consumer of JSONObject but allowed to throw JSONException, so the builders can call
     * putOpt directly.
     */
    private interface PerformCallBackLambda {
        void lambda(JSONObject returnObj) throws JSONException;
    }

}
