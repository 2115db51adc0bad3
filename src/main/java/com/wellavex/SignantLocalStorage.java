/*
 * Keeps a string key-value store for JavaScript both in memory and in the activity's
 * SharedPreferences. initialize records a schema version and reads the saved key list, a JSON
 * array stored under a prefixed name. It copies each listed key that still has a value into the
 * static localStorageCache and rebuilds storedKeyArray from those keys. execute then handles
 * setItem, removeItem and clear by updating the cache, the key list and the preferences together.
 * initializeCache sends the whole cache back to JavaScript. Each value is stored under the prefix
 * plus its key.
 */
package com.wellavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignantLocalStorage extends CordovaPlugin {

    private static final String TAG = "SignantLocalStorage";

    private static final String LOCAL_STORAGE_KEYS = "local_storage_keys";
    private static final String LOCAL_STORAGE_PREFERENCE_PREFIX = "SignantLocalStorage.";

    private static final String ACTION_SET_ITEM = "setItem";
    private static final String ACTION_REMOVE_ITEM = "removeItem";
    private static final String ACTION_INITIALIZE_CACHE = "initializeCache";
    private static final String ACTION_CLEAR = "clear";

    private static final String DB_VERSION_KEY = "DB_VERSION_KEY";
    private static final int DB_VERSION = 1;

    /**
     * Static and overwritten on each execute; the initializeCache result is sent to this context.
     */
    private static CallbackContext mCallbackContext;

    private SharedPreferences sharedPref;

    /**
     * Static, so every instance shares the map from key to string value.
     */
    private static JSONObject localStorageCache = new JSONObject();
    private JSONObject configObject = new JSONObject();
    
    /**
     * Key list that is saved as a JSON string. initialize always leaves it non-null, which setItem
     * relies on.
     */
    private JSONArray storedKeyArray = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        AppCompatActivity activity = cordova.getActivity();
        // getPreferences opens a private file tied to this activity; the actions in execute open
        // the same file.
        sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        // one-time setup checks
        int dbVersion = sharedPref.getInt(DB_VERSION_KEY, -1);
        // -1 means no version was stored yet, so a first run only writes the version. A different
        // stored number runs the migration hook before the current version is written.
        if (dbVersion != DB_VERSION) {
            if (dbVersion != -1) {
                Log.d(TAG, "New Database version detected ,starting schema migration");
                onDbVersionChangeDetected(dbVersion, DB_VERSION);
            }
            sharedPref.edit().putInt(DB_VERSION_KEY, DB_VERSION).apply();
        }

        // Defaults to "[]" when no list is saved. If parsing fails, storedKeyArray stays null, the
        // loop is skipped and the list ends up empty.
        String keys = sharedPref.getString(LOCAL_STORAGE_PREFERENCE_PREFIX+LOCAL_STORAGE_KEYS, "[]");
        JSONArray listOfValidKeys = new JSONArray();
        String key;

        try {
            storedKeyArray = new JSONArray(keys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (storedKeyArray != null && storedKeyArray.length() > 0) {
            // Keys without a stored value are dropped. For example, the list ["a","b"] with only
            // "a" saved gives a cache with just "a" and a key list ["a"]. The shorter list is
            // saved by the next setItem or removeItem.
            for (int i = 0; i < storedKeyArray.length(); i++) {

                key = null;
                try {
                    key = storedKeyArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (key != null) {
                    String value = sharedPref.getString(LOCAL_STORAGE_PREFERENCE_PREFIX+key, null);
                    if (value != null) {
                        try {
                            localStorageCache.put(key, value);
                            listOfValidKeys.put(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Only keys that still have a value stay in the list.
        storedKeyArray = listOfValidKeys;
    }

    private void executeGlobalJavascript(final String jsString) {
        // JavaScript is injected from a Runnable on the UI thread because the WebView must be used
        // there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + jsString);
            }
        });
    }

    /**
     * Gets the stored and the current version and runs before the current version is written back.
     */
    private void onDbVersionChangeDetected(int oldVersion, int newVersion) {
        // perform any DB migrations here
    }

    private void clearAllData(){
        // clear() also removes DB_VERSION_KEY, so the next initialize finds -1 and writes the
        // version again without running a migration.
        sharedPref.edit().clear().apply();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        mCallbackContext = callbackContext;

        // Null or empty args give an empty object. A first element that is not a JSON object
        // throws out of execute.
        configObject = args != null && args.length() > 0 ?
                args.getJSONObject(0) :
                new JSONObject();

        if (action.equals(ACTION_SET_ITEM)) { // set item in memory cache and persistent store

            try {
                // getString throws when "value" or "key" is missing or null. The exception is
                // caught below, so nothing is stored.
                String value = args.getJSONObject(0).getString("value");
                String key = args.getJSONObject(0).getString("key");

                if (key != null && value != null) {
                    // A key is added to the list only the first time it is set, so the list has no
                    // duplicates and an update keeps the key's place.
                    if(!localStorageCache.has(key)){
                        storedKeyArray.put(key);
                    }
                    localStorageCache.put(key, value);
                    SharedPreferences sharedPref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(LOCAL_STORAGE_PREFERENCE_PREFIX+key, value);
                    // The key list is rewritten in the same editor as the value, and apply writes
                    // both together in the background.
                    editor.putString(LOCAL_STORAGE_PREFERENCE_PREFIX+LOCAL_STORAGE_KEYS, storedKeyArray.toString());
                    editor.apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (action.equals(ACTION_REMOVE_ITEM)) { // remove item in memory cache and persistent store

            try {
                String key = args.getJSONObject(0).getString("key");

                if (key != null) {
                    if (localStorageCache.has(key)){
                        // The list is rebuilt from the keys left in the cache, so it always
                        // matches what initialize would load.
                        localStorageCache.remove(key);
                        // names() is null once the cache is empty
                        JSONArray names = localStorageCache.names();
                        storedKeyArray = names != null ? names : new JSONArray();
                    }
                    SharedPreferences sharedPref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The preference is removed even when the key was not in the cache.
                    editor.remove(LOCAL_STORAGE_PREFERENCE_PREFIX+key);
                    editor.putString(LOCAL_STORAGE_PREFERENCE_PREFIX+LOCAL_STORAGE_KEYS, storedKeyArray.toString());
                    editor.apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (action.equals(ACTION_INITIALIZE_CACHE)) { // get items currently set in memory cache

            // The cache is stored as a string inside the result object, so JavaScript receives
            // nested JSON text such as {"result":"{\"a\":\"1\"}"}.
            performCallBack(PluginResult.Status.OK, result -> {
                result.putOpt("result", localStorageCache.toString());
            });

        } else if (action.equals(ACTION_CLEAR)) { // clears memory cache and persistent store

            // The memory state and the preferences are reset at once, so the next call already sees
            // an empty store and a following setItem is not wiped afterwards.
            localStorageCache = new JSONObject();
            storedKeyArray = new JSONArray();

            // Wipes every entry in the activity's preferences file, including the key list and the
            // version.
            clearAllData();
        }

        return true;

    }

    private interface PerformCallBackLambda {
        void lambda(JSONObject result) throws JSONException;
    }

    /**
     * Sends nothing when no context has been stored. If the lambda throws, whatever it filled in
     * so far is still sent as a string with the given status.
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
