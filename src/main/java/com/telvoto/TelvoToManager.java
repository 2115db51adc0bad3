/*
 * Gives JavaScript a media file by ID from the app's internal files directory and reports the
 * file's status back. On every call, execute stores the callback context in a static field and
 * re-registers a static local broadcast receiver. For getMediaWithID it records the awaited file
 * name in the static fileThisInstance. If the file already exists, a complete status is posted at
 * once. Otherwise a RemoteFileManager download is started, and the receiver forwards a later
 * status broadcast only when its filename equals fileThisInstance. All status results go through
 * postFileStatusCallBack with OK status. A mediaID that resolves outside the directory is answered
 * with an error.
 */
package com.telvoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnofen.filemanager.RemoteFileManager;
import com.zalnofen.filemanager.model.DownloadDetails;
import com.zalnofen.filemanager.service.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelvoToManager extends CordovaPlugin {

    private static final String TAG = "TelvoToManager";

    /**
     * Static and replaced on each execute, so status updates always go to the most recent caller's
     * context.
     */
    private static CallbackContext mCallbackContext;

    // send file status update back to Javascript land.
    public static void postFileStatusCallBack(String status, String filename, String localStoragePath, long fileSize) {

        // Does nothing until execute has stored a context, so broadcasts that arrive before the
        // first call are dropped.
        if (mCallbackContext != null) {

            Log.d("Casey","postFileStatusCallBack status="+status+" filename="+filename+" localStoragePath="+localStoragePath+" fileSize="+fileSize);
            TelvoToManager.SignantVideoFileCallBackObject callBackObject = new TelvoToManager.SignantVideoFileCallBackObject(status, filename, localStoragePath, fileSize);

            JSONObject callbackResponse = callBackObject.toJSON();

            Log.d("Casey","sending postFileStatusCallBack result up");
            // OK is used whatever the status string is, so JavaScript must read the status field
            // to tell progress, completion or failure apart.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, callbackResponse);
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing TelvoToManager");
    }

    /**
     * Name of the file the current request waits for. It is static so the static receiver can read
     * it. It is null before a request sets it and after a rejected mediaID.
     */
    static public String fileThisInstance;

    // listen for file_status events, and if you get any, send them up to javascript...
    private static BroadcastReceiver mFileStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Casey", "*** mFileStatusReceiver onReceive called ***");
            
            // Extras are looked up by names from DownloadManager's companion object. A missing
            // string extra becomes null, and a missing size defaults to 0.
            String status = intent.getStringExtra(DownloadManager.Companion.getFILE_STATUS_STATUS());
            String filename = intent.getStringExtra(DownloadManager.Companion.getFILE_STATUS_FILENAME());
            String localStoragePath = intent.getStringExtra(DownloadManager.Companion.getFILE_STATUS_LOCALSTORAGEPATH());
            long fileSize = intent.getLongExtra(DownloadManager.Companion.getFILE_STATUS_FILESIZE(), 0);

            Log.d("Casey","Broadcast received - status="+status+" filename="+filename+" localStoragePath="+localStoragePath+" fileSize="+fileSize);
            // Broadcasts for other files are ignored. For example, while waiting for "a.mp4", a
            // broadcast for "b.mp4" only logs a mismatch. Because equals is called on
            // fileThisInstance, a null filename never matches.
            Log.d("Casey","Expecting fileThisInstance="+fileThisInstance);

            // Only handle if this is for the file we're waiting for
            if (fileThisInstance != null && fileThisInstance.equals(filename)) {
                Log.d("Casey","Filename matches! Posting callback");
                postFileStatusCallBack(status, filename, localStoragePath, fileSize);
            } else {
                Log.d("Casey","Filename mismatch or null - fileThisInstance="+fileThisInstance+" vs filename="+filename);
            }
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d("Casey","in plugin android");
        // Parsed before the action is checked; any key missing from the first argument leaves its
        // field null.
        TelvoToManager.SignantMediaManagerParameterObject mediaObject = new TelvoToManager.SignantMediaManagerParameterObject(args);

        // save the context for posting callbacks later...
        mCallbackContext = callbackContext;

        // setup broadcast receiver
        Context context = cordova.getActivity().getApplicationContext();
        // LocalBroadcastManager adds one entry per registration, so the receiver is taken off
        // first and each broadcast reaches it once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mFileStatusReceiver);
        // Receives only intents whose action matches DownloadManager's file status filter.
        LocalBroadcastManager.getInstance(context).registerReceiver(mFileStatusReceiver, new IntentFilter(DownloadManager.Companion.getFILE_STATUS_FILTER()));
        // Reset on every call, so a late broadcast for an earlier request is ignored unless this
        // call waits for the same name again.
        fileThisInstance = null;

        if (action.equals("getMediaWithID"))
        {
            Log.d("Casey","in plugin android getMediaWithID");
            Log.d("Casey","Parameters - URL: " + mediaObject.URL);
            Log.d("Casey","Parameters - JWT: " + (mediaObject.JWT != null ? "<redacted>" : "null"));
            Log.d("Casey","Parameters - mediaID: " + mediaObject.mediaID);
            
            // The internal files directory is both where an existing file is looked for and where
            // RemoteFileManager is told to store downloads.
            String filesPath = context.getFilesDir().getAbsolutePath();
            Log.d("Casey","File storage path: " + filesPath);
            
            fileThisInstance = mediaObject.mediaID;
            // mediaID is used as a path relative to the files directory. File(String, String)
            // throws NullPointerException for a null child, so mediaID must be present.
            File mediaFile = new File(filesPath, fileThisInstance);

            // Rejects IDs such as "../x" whose canonical path leaves the files directory. The name
            // is cleared first, so no broadcast can match the rejected ID.
            if (!isInsideDirectory(new File(filesPath), mediaFile)) {
                Log.d("Casey","mediaID does not name a file inside the storage path: " + fileThisInstance);
                fileThisInstance = null;
                callbackContext.error("Invalid mediaID");
                // Returns true after sending the error, so Cordova treats the action as handled.
                return true;
            }
            
            if (mediaFile.exists()) {
                Log.d("Casey","File already exists! Size: " + mediaFile.length() + " bytes");
                // An existing file is reported complete directly with its size on disk, without a
                // download or a broadcast.
                postFileStatusCallBack("complete", fileThisInstance, filesPath, mediaFile.length());
                return true;
            } else {
                Log.d("Casey","File does not exist, need to download");
                // Create a RemoteFileManager and synchronizeFiles
                RemoteFileManager fileManager = new RemoteFileManager(
                        context, filesPath, mediaObject.URL, mediaObject.JWT
                );

                Log.d("Casey","About to call synchronizeFiles for file: " + fileThisInstance);
                // A single DownloadDetails entry is passed, with the mediaID as its first two
                // arguments. The outcome arrives later as a broadcast, which the receiver matches
                // against fileThisInstance.
                fileManager.synchronizeFiles(new ArrayList<DownloadDetails>() {{
                    add(new DownloadDetails(fileThisInstance, fileThisInstance, 0, 0));
                }}, null);
                Log.d("Casey","synchronizeFiles called, waiting for broadcast...");
            }
        }

        // Any action returns true. Even an unknown action has re-registered the receiver and
        // cleared fileThisInstance.
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the base plus a separator as
     * prefix excludes the base itself and siblings that share a prefix: with base /data/files,
     * /data/files2/x is rejected. If either path cannot be resolved, false is returned.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Javascript POJO
     */
    private static class SignantMediaManagerParameterObject {
        String JWT;
        String URL;
        String mediaID;

        SignantMediaManagerParameterObject(String JWT, String URL, String mediaID) {
            this.JWT = JWT;
            this.URL = URL;
            this.mediaID = mediaID;

        }

        /**
         * Keys are read in order JWT, URL, mediaID. The first failure is caught, so earlier fields
         * keep their values and later ones stay null. For example, a missing "URL" leaves JWT set
         * but URL and mediaID null. An empty array leaves all three null.
         */
        SignantMediaManagerParameterObject(JSONArray args) {

            if (args != null) {
                try {
                    JSONObject jsObject = args.getJSONObject(0);

                    if (jsObject != null) {
                        this.JWT = jsObject.getString("JWT");
                        this.URL = jsObject.getString("URL");
                        this.mediaID = jsObject.getString("mediaID");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries one status update and becomes the JSON payload of each callback.
     */
    private static class SignantVideoFileCallBackObject {
        String status;
        String filename;
        String localStoragePath;
        long fileSize;

        SignantVideoFileCallBackObject(String status, String filename, String localStoragePath, long fileSize) {
            this.status = status;
            this.filename = filename;
            this.localStoragePath = localStoragePath;
            this.fileSize = fileSize;
        }

        /**
         * putOpt skips null strings, so absent fields are omitted, while fileSize is always
         * included. A JSONException leaves the partly filled object, which is still returned.
         */
        JSONObject toJSON() {

            JSONObject j = new JSONObject();

            try {
                j.putOpt("status", status);
                j.putOpt("filename", filename);
                j.putOpt("localStoragePath", localStoragePath);
                j.putOpt("fileSize", fileSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return j;
        }
    }
}
