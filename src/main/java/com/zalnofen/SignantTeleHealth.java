package com.zalnofen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.zalnofen.video_call.integration.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for communicating to and from the Javascript environment that the Cordova plugin exists.
 * We define the functionality here to fire-off an Activity but the Activity is implemented in the LauncherActivity
 */
public class SignantTeleHealth extends CordovaPlugin {
    private static final String TAG = "SignantTeleHealth";
    /**
     * Shared by all joinRoom calls: each overwrites it, so results go to the most recent joinRoom
     * caller's callback, and nothing can be sent before the first joinRoom.
     */
    private static CallbackContext mCallbackContext;

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing SignantTeleHealth");
    }

    private static List<SignantTeleHealthLogEntry> zalnoFenLogEntryListFromLogEntryList(List<LogEntry> logEntryList) {
        List<SignantTeleHealthLogEntry> signantTeleHealthLogEntryList = new ArrayList<>();
        // A null list becomes an empty one, so logEntries is always written as an array.
        if (logEntryList != null)
        {
            for (LogEntry l : logEntryList)
            {
                signantTeleHealthLogEntryList.add(new SignantTeleHealthLogEntry(l));
            }
        }
        return signantTeleHealthLogEntryList;
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException
    {
        // Parsed for every action. Missing or malformed data leaves token and URL null; since
        // token is read first, a missing URL alone still keeps the token.
        final SignantTelehealthParameterObject parameters = new SignantTelehealthParameterObject(data);

        // Only joinRoom does anything, yet true is returned for every action, so the JavaScript
        // side never gets an unknown-action error.
        if (action.equals("joinRoom")) {
            mCallbackContext = callbackContext;
            // Start the LauncherActivity on the main thread.
            final Context context = this.webView.getContext();
            Handler handler = new Handler(context.getMainLooper());
            // Posting means execute returns before the activity starts; the outcome of the call
            // arrives later through postResultCallBack.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startLauncherActivity(context, parameters.token, parameters.URL);
                }
            });
        }
        return true;
    }

    /**
     * Generate the result object to pass to the host-app.
     *
     * @param result - an error string the host-app can act on
     * @param log - a list of log entries, can be null
     */
    static public void postResultCallBack(String result, List<LogEntry> log)
    {
        // Without a stored callback the result and its logs are dropped.
        if (mCallbackContext != null)
        {
            Log.d("Jordan", "postResultCallBack result=" + result);

            // make sure we have a log and, if we do, print it out for debug
            if (log == null)
                Log.d("Jordan", "postResultCallBack NULL log");
            else if (log.size() == 0)
                Log.d("Jordan", "postResultCallBack EMPTY log");

            if (log != null) {
                for (LogEntry l : log) {
                    Log.d("Jordan", "logentry: " + l.getTimestamp() + ":" + l.getTag() + ":" + l.getMessage());
                }
            }

            JSONObject resultJSONObject = new SignantTeleHealthCallBackObject(result, log).toJSON();

            // Status is always OK; a failure shows only in errorCode, which the host-app has to
            // inspect.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resultJSONObject);
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Launch the LauncherActivity, which in turn launches the telehealth video call.
     *
     * @param context - This context object gets used to start the Intent.
     * @param token - the JWT token that is passed on to the telehealth video call.
     * @param URL - the URL, provided by the host-app, that points to the telehealth server.
     */
    private void startLauncherActivity(final Context context, final String token, final String URL)
    {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("URL", URL);

        // The context comes from the web view, and no launch options are passed.
        context.startActivity(intent, null);
    }

    /**
     * Helper class to read the call parameters from the JS environment into something usable by the Android app.
     */
    private static class SignantTelehealthParameterObject
    {
        String token;
        String URL;

        SignantTelehealthParameterObject(String token, String URL)
        {
            this.token = token;
            this.URL = URL;
        }

        SignantTelehealthParameterObject(JSONArray data) {
            if (data != null)
            {
                try {
                    JSONObject parameter = data.getJSONObject(0);
                    if (parameter != null) {
                        this.token = parameter.getString("token");
                        this.URL = parameter.getString("URL");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Helper class to export the Log Entries from this application to JS
     */
    private static class SignantTeleHealthLogEntry
    {
        int level;
        String tag;
        String message;
        String timestamp;

        public SignantTeleHealthLogEntry(LogEntry logEntry)
        {
            this.level = logEntry.getLevel();
            this.tag = logEntry.getTag();
            this.message = logEntry.getMessage();
            this.timestamp = logEntry.getTimestamp();
        }

        public JSONObject toJSONObject() throws JSONException {
            JSONObject signantTeleHealthLogEntry = new JSONObject();
            // putOpt skips null values, so a null tag, message or timestamp leaves that key out
            // instead of writing null.
            signantTeleHealthLogEntry.putOpt("level",   this.level);
            signantTeleHealthLogEntry.putOpt("tag",   this.tag);
            signantTeleHealthLogEntry.putOpt("message",   this.message);
            signantTeleHealthLogEntry.putOpt("timestamp",   this.timestamp);

            return signantTeleHealthLogEntry;
        }

        public static JSONArray logEntryArraytoJSONArray(List<SignantTeleHealthLogEntry> logEntryArray) throws JSONException
        {
            JSONArray arrayOfLogs = new JSONArray();
            for (SignantTeleHealthLogEntry entry : logEntryArray)
            {
                arrayOfLogs.put(entry.toJSONObject());
            }
            return arrayOfLogs;
        }
    }

    /**
     * Helper class to return a simple JSON object to the host-app.
     */
    private static class SignantTeleHealthCallBackObject {
        String errorCode;
        List<SignantTeleHealthLogEntry> logEntries;

        SignantTeleHealthCallBackObject(String errorCode, List<LogEntry> logEntries)
        {
            this.errorCode = errorCode;
            this.logEntries = zalnoFenLogEntryListFromLogEntryList(logEntries);
        }

        JSONObject toJSON()
        {
            JSONObject top = new JSONObject();
            // On a JSONException the object is returned as far as it was filled, possibly without
            // logEntries.
            try {
                top.putOpt("errorCode", this.errorCode);
                top.putOpt("logEntries", SignantTeleHealthLogEntry.logEntryArraytoJSONArray(this.logEntries));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return top;
        }
    }
}
