/*
 * Starts another installed app from JavaScript. For the launchExternalApplication action, execute
 * asks the PackageManager for the launch intent of a fixed package name and starts it only when
 * that intent exists. Each execute call first saves its callback context in a static field and
 * takes the first argument as a config object. execute itself sends no result back to JavaScript.
 */
package com.renralix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignantExternalAppLaunch extends CordovaPlugin {

    private static final String TAG = "SignantExternalAppLaunch";

    private static final String LAUNCH_EXTERNAL_APPLICATION = "launchExternalApplication";

    /**
     * Static, so it is shared by every instance and holds the context of the most recent execute
     * call.
     */
    private static CallbackContext mCallbackContext;

    /**
     * Holds the first argument object of the latest call, or an empty object when none was passed.
     */
    private JSONObject configObject = new JSONObject();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    private void executeGlobalJavascript(final String jsString) {
        // WebView calls must happen on the UI thread, so the javascript: URL is loaded from a
        // Runnable posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + jsString);
            }
        });
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        mCallbackContext = callbackContext;

        // A null or empty args gives an empty object. A first element that is not a JSON object
        // makes getJSONObject throw, and that JSONException leaves execute.
        configObject = args != null && args.length() > 0 ?
                args.getJSONObject(0) :
                new JSONObject();

        if (action.equals(LAUNCH_EXTERNAL_APPLICATION)) {
            PackageManager pm = cordova.getActivity().getPackageManager();

            // define package name
            String appPackageName = "com.zalnofen.swt";

            // Null means the package is not installed or has no launchable activity; in that case
            // nothing is started and no error is reported.
            Intent startApplication = pm.getLaunchIntentForPackage(appPackageName);
            if (startApplication != null) {
                cordova.getActivity().startActivity(startApplication);
            }
            Log.d(TAG, "test");
        }

        // Returns true for any action name, so Cordova never reports an unknown action as missing.
        return true;

    }

    /**
     * Lets callers fill the outgoing result object with a lambda that may throw JSONException.
     */
    private interface PerformCallBackLambda {
        void lambda(JSONObject result) throws JSONException;
    }

    /**
     * Sends nothing when no context has been stored. If the lambda throws, the object as filled so
     * far is still sent, serialized as a string.
     */
    private static void performCallBack(PluginResult.Status status, PerformCallBackLambda callBack) {

        if (mCallbackContext != null) {

            JSONObject eventData = new JSONObject();

            try {
                callBack.lambda(eventData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(status, eventData.toString());
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }
}
