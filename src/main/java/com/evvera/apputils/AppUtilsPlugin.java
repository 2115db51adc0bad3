/*
 * A Cordova plugin that carries out JavaScript-requested actions on the Cordova thread pool:
 * reading the clock and time zone, watching for time zone changes, reporting the device region,
 * clearing app data, forcing screen orientation, closing the activity, and writing PNG screenshots
 * and JSON metadata under Downloads/screenshots. At initialize it checks the launch intent through
 * ScreenshotIntentParser, and in screenshot generation mode it copies protocol files into the
 * app's files directory. Up to Android 11 they come from the OBB folder; later versions read a
 * user-picked document tree whose URI and persisted permission are kept in SharedPreferences. The
 * results reach the page as JSON through JavaScript interfaces. The time zone receiver and its
 * callback context are shared state, set together by registration and cleared together by
 * unregistration or onDestroy.
 */
package com.evvera.apputils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.documentfile.provider.DocumentFile;

import com.evvera.apputils.screenshot.FormScreenshotConfiguration;
import com.evvera.apputils.screenshot.ScreenshotIntentParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cordova field and the inherited webView are stored in initialize, and nearly every method
 * below reads them, so no action or callback may run before initialize.
 */
public class AppUtilsPlugin extends CordovaPlugin {
    private static final String TAG = "AppUtils";
    /**
     * Holds the action names that execute reports back to Cordova as handled; the static block
     * fills it once when the class loads.
     */
    static final Set<String> ACTIONS = new HashSet<>();
    static final String ACTION_GET_TIME = "getTime";
    static final String ACTION_REGISTER_TIME_ZONE_CHANGED = "registerTimeZoneChanged";
    static final String ACTION_UNREGISTER_TIME_ZONE_CHANGED = "unregisterTimeZoneChanged";
    static final String ACTION_GET_DEVICE_REGION = "getDeviceRegion";
    static final String ACTION_CLEAR_APPLICATION_USER_DATA = "clearApplicationUserData";
    private static final String ACTION_CLOSE_APP = "closeApp";
    private static final String ACTION_ENFORCE_SCREEN_ORIENTATION_MODE = "enforceScreenOrientationMode";
    private static final String ACTION_TAKE_SCREENSHOT = "takeScreenshot";
    private static final String ACTION_SAVE_SCREENSHOT_METADATA = "saveScreenshotMetadata";
    private static final String ACTION_SAVE_SCREENSHOT_SUMMARY = "saveScreenshotSummary";
    /**
     * JavaScript-side orientation codes; enforceScreenOrientationMode maps them to ActivityInfo
     * constants and turns any other value into portrait.
     */
    private static final int SCREEN_ORIENTATION_UNSPECIFIED = -1;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 0;
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 1;
    /**
     * Marks the directory picker started in selectProtocolDirectory, so onActivityResult can tell
     * its result apart from others.
     */
    private static final int REQUEST_CODE_PROTOCOL_DIRECTORY = 192706;
    /**
     * SharedPreferences file and key under which the chosen protocol tree URI is kept as a string
     * between launches.
     */
    private static final String PREFS_NAME = "com.evvera.trialmaxapp.srg";
    private static final String PREFS_KEY_URI = "SRG_protocol_storage";
    /**
     * Shadows no base field; it is set in initialize and used for the activity, the context, the
     * thread pool and starting activities for a result.
     */
    private CordovaInterface cordova = null;
    /**
     * Non-null only while a receiver is registered, and that is what registerTimeZoneChanged and
     * unregisterTimeZoneChanged test.
     */
    private TimeZoneChangedReceiver timeZoneChangedReceiver = null;
    /**
     * Receives every time zone notification; it is set and cleared together with the receiver
     * field above.
     */
    private CallbackContext timeZoneChangedCallbackContext = null;
    private String []permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.MANAGE_MEDIA};

    static {
        ACTIONS.add(ACTION_GET_TIME);
        ACTIONS.add(ACTION_REGISTER_TIME_ZONE_CHANGED);
        ACTIONS.add(ACTION_UNREGISTER_TIME_ZONE_CHANGED);
        ACTIONS.add(ACTION_GET_DEVICE_REGION);
        ACTIONS.add(ACTION_CLEAR_APPLICATION_USER_DATA);
        ACTIONS.add(ACTION_ENFORCE_SCREEN_ORIENTATION_MODE);
        ACTIONS.add(ACTION_TAKE_SCREENSHOT);
        ACTIONS.add(ACTION_CLOSE_APP);
        ACTIONS.add(ACTION_SAVE_SCREENSHOT_METADATA);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;

        // Must run after cordova and webView are stored, because it reads the activity's launch
        // intent and adds JavaScript interfaces to the web view.
        detectLaunchingMode();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Switch off automatic dark mode substitution
            webView.getView().setForceDarkAllowed(false);
        }
        // On API 35 and up, the window draws edge to edge, so margins taken from insets keep the
        // web view clear of the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            injectBottomSafeArea();
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray params, final CallbackContext callbackContext) {
        // The runnable makes execute return at once while the work runs on the pool thread; an
        // action name that none of the runnable's branches matches gets no callback at all.
        cordova.getThreadPool().execute(getRunnable(action, params, callbackContext));
        // Only actions of this plugin are reported as handled.
        return ACTIONS.contains(action);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Unregistering does nothing if no receiver was ever registered.
        unregisterTimeZoneChanged();
    }

    Runnable getRunnable(final String action, final JSONArray params, final CallbackContext callbackContext) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Begin to execute in Cordova Thread pool");
                    // A null action can't match any branch, so it is answered at once with an
                    // error instead of being left without a reply.
                    if (action == null) {
                        callbackContext.error("Received null value for action");
                        return;
                    }

                    Log.d(TAG, String.format("Action: %s", action));
                    if (action.equals(ACTION_GET_TIME)) {
                        callbackContext.success(getTime());
                    }
                    else if (action.equals(ACTION_REGISTER_TIME_ZONE_CHANGED)) {
                        registerTimeZoneChanged(callbackContext);
                    }
                    else if (action.equals(ACTION_UNREGISTER_TIME_ZONE_CHANGED)) {
                        unregisterTimeZoneChanged();
                        callbackContext.success();
                    }
                    else if (action.equals(ACTION_GET_DEVICE_REGION)) {
                        callbackContext.success(getDeviceRegion());
                    }
                    else if (action.equals(ACTION_CLEAR_APPLICATION_USER_DATA)) {
                        // clearApplicationUserData returns false when there is no activity or when
                        // the system refuses the request.
                        if (clearApplicationUserData()) callbackContext.success();
                        else callbackContext.error("Failed to clear application user data");
                    } else if (action.equals(ACTION_ENFORCE_SCREEN_ORIENTATION_MODE)) {
                        // getInt throws JSONException when the first argument is missing or not a
                        // number; the Throwable handler below turns that into an error callback.
                        int mode = params.getInt(0);
                        Log.d(TAG, "Requested Screen Mode : " + mode);
                        enforceScreenOrientationMode(mode);
                        callbackContext.success();
                    } else if (action.equals(ACTION_TAKE_SCREENSHOT)) {
                        String screenshotName = params.getString(0);
                        String componentLang = params.getString(1);
                        String resp = takeScreenshot(screenshotName, componentLang);
                        // takeScreenshot returns null when it succeeds and a message when it does
                        // not, so null is the branch that calls success.
                        if (resp == null) {
                            callbackContext.success(resp);
                        } else {
                            callbackContext.error(resp);
                        }
                    } else if (action.equals(ACTION_CLOSE_APP)) {
                        Log.d(TAG, "Requested App Close");
                        closeApp();
                        callbackContext.success();
                    } else if (action.equals(ACTION_SAVE_SCREENSHOT_METADATA)) {
                        String screenshotName = params.getString(0);
                        String componentLang = params.getString(1);
                        String jsonBody = params.getString(2);
                        // A JavaScript null passed as an argument arrives here as the text "null".
                        // Turning it into a real null makes the metadata go to the screenshots
                        // root instead of a folder named "null".
                        if ("null".equals(componentLang)) {
                            componentLang = null;
                        }
                        // Like takeScreenshot, null means success, "FileAlreadyExists" means a
                        // file of that name was found, and any other text is an error.
                        String resp = saveScreenshotMetadata(screenshotName, componentLang, jsonBody);
                        if (resp == null) {
                            callbackContext.success(resp);
                        } else {
                            callbackContext.error(resp);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure on the matched paths, including JSONException from missing
                    // params, is logged with its stack trace and still answered, so the JavaScript
                    // side is not left waiting.
                    Log.e(TAG, "Exception in plugin: " + e.getMessage());
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    Log.d(TAG, "Stack trace: ");
                    Log.d(TAG, sw.toString());
                    callbackContext.error("Error in Android plugin: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Builds one snapshot of wall clock, boot clock and zone data. The offset is reported in
     * seconds, and its sign is inverted compared with TimeZone.getOffset.
     */
    private JSONObject getTime() {
        JSONObject response = new JSONObject();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // The pattern uses the default locale and the default time zone, so the text is local
            // wall time to the minute.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentDateTime = sdf.format(new Date());
            TimeZone tz = TimeZone.getDefault();
            // getOffset at the current instant already includes any daylight saving in effect, not
            // only the raw offset.
            int timezoneOffsetFromUtcMilliseconds = tz.getOffset(currentTimeMillis);
            // Inverts the sign and converts to seconds. For a zone at UTC+2, getOffset gives
            // 7200000 ms and this yields -7200, which matches the west-positive sign of
            // JavaScript's Date.getTimezoneOffset.
            int timezoneOffsetFromUtcSeconds = -timezoneOffsetFromUtcMilliseconds / 1000;
            // The short name follows whether daylight time applies right now, so a zone with
            // daylight saving reports its summer abbreviation in summer.
            String timezoneShortName = tz.getDisplayName(tz.inDaylightTime(new Date(currentTimeMillis)), TimeZone.SHORT);
            String timezoneId = tz.getID();

            response.put("msSinceEpochUtc", currentTimeMillis);
            // elapsedRealtime counts from boot, including deep sleep, and does not move when the
            // wall clock is changed, so it can be compared with msSinceEpochUtc.
            response.put("msSinceBoot", SystemClock.elapsedRealtime());
            response.put("timezoneCheckSupported", true);

            response.put("localDateTime", currentDateTime);
            response.put("timezoneOffsetFromUtc", timezoneOffsetFromUtcSeconds);
            response.put("timezoneShortName", timezoneShortName);
            response.put("timezoneId", timezoneId);
        } catch (JSONException e) {
            // Wrapped as unchecked so that it reaches the runnable's Throwable handler and becomes
            // an error callback.
            throw new RuntimeException("Failed to get current time " + e.getMessage(), e);
        }

        return response;
    }

    /**
     * Registers once per plugin lifetime. While a receiver exists, later calls do nothing, so
     * their callbackContext never gets a result and only the first caller is notified.
     */
    private void registerTimeZoneChanged(final CallbackContext callbackContext) {
        if (timeZoneChangedReceiver == null) {
            Activity activity = cordova.getActivity();
            if (activity != null) {
                // The application context is used for both registering and unregistering;
                // unregisterReceiver must be given the same context that registered the receiver.
                Context context = activity.getApplicationContext();
                if (context != null) {
                    timeZoneChangedReceiver = new TimeZoneChangedReceiver();
                    timeZoneChangedCallbackContext = callbackContext;

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                    // A dynamic registration for the system ACTION_TIMEZONE_CHANGED broadcast;
                    // notifications then arrive through TimeZoneChangedReceiver.onReceive.
                    context.registerReceiver(timeZoneChangedReceiver, filter);
                }
            }
        }
    }

    /**
     * If the activity or context is unavailable, the receiver stays registered and both fields
     * keep their values.
     */
    private void unregisterTimeZoneChanged() {
        if (timeZoneChangedReceiver != null) {
            Activity activity = cordova.getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                if (context != null) {
                    context.unregisterReceiver(timeZoneChangedReceiver);
                    timeZoneChangedReceiver = null;
                    timeZoneChangedCallbackContext = null;
                }
            }
        }
    }

    private String getDeviceRegion() {
        // Gives the region code of the default locale, for example "US" for en_US, or an empty
        // string if the locale carries no region.
        return Locale.getDefault().getCountry();
    }

    /**
     * Called by the receiver for each time zone broadcast and does nothing unless a JavaScript
     * listener is registered.
     */
    public void onTimeZoneChanged() {
        Log.d(TAG, "Time zone changed");
        if (timeZoneChangedCallbackContext != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("timezoneId", TimeZone.getDefault().getID());
                PluginResult result = new PluginResult(PluginResult.Status.OK, response);
                // Keeping the callback lets the same JavaScript callback receive a result for
                // every later zone change, not only the first.
                result.setKeepCallback(true);
                timeZoneChangedCallbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                throw new RuntimeException("Failed to notify time zone change " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns false without an activity; otherwise the result is whether the system accepted the
     * wipe request.
     */
    private boolean clearApplicationUserData() {
        Activity activity = cordova.getActivity();
        if (activity != null) {
            ActivityManager activityManager = (ActivityManager) activity.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.clearApplicationUserData();
        }

        return false;
    }

    /**
     * Example: 1 becomes LANDSCAPE, -1 becomes UNSPECIFIED, and an unknown value such as 5 falls
     * to the default and becomes PORTRAIT.
     */
    private void enforceScreenOrientationMode(int orientation) {
        Activity activity = cordova.getActivity();
        switch (orientation) {
            case SCREEN_ORIENTATION_UNSPECIFIED:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        // Called from the pool thread and reads cordova.getActivity() without a null check, so it
        // needs a live activity.
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Runs on the UI thread because view flags and finish must be used there; clearing
     * keep-screen-on undoes the setting made in screenshot generation mode.
     */
    private void closeApp() {
        cordova.getActivity().runOnUiThread(() -> {
            webView.getView().setKeepScreenOn(false);
            cordova.getActivity().finish();
        });
    }

    private void detectLaunchingMode() {
        Intent intent = cordova.getActivity().getIntent();
        // The parser decides from the launch intent whether this is screenshot generation mode and
        // carries the form configurations and the one-by-one flag.
        ScreenshotIntentParser.ParseResult parseResult = ScreenshotIntentParser.parseIntent(intent);
        if (parseResult.isScreenshotGenerationMode()) {
            Log.d(TAG, "Running app in SRG mode");

            // API 31 and later read the protocol through the storage access framework; R, which is
            // Android 11, and older read the OBB folder directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                copyDeployedProtocolFiles();
            } else {
                // on Android 11 and below, the files are copied from the OBB folder
                boolean success = copyDeployedProtocolFilesA11();
                // With no files in the OBB folder, setup stops here: the screen is not kept on and
                // no configuration interfaces are added.
                if (!success) return;
            }
            // Keeps the display awake while screenshots are produced; closeApp turns this off
            // again.
            webView.getView().setKeepScreenOn(true);
            Map<String, List<FormScreenshotConfiguration>> screenshotConfigs = parseResult.getParsedConfigs();
            Gson gson = new Gson();
            // The TypeToken keeps the generic map and list types, so Gson serializes the nested
            // configurations fully.
            String JsonString = gson.toJson(screenshotConfigs, new TypeToken<Map<String, List<FormScreenshotConfiguration>>>(){}.getType());
            Log.d(TAG, "ScreenshotConfigs Object is: " + JsonString);
            ((WebView) webView.getEngine().getView()).addJavascriptInterface(new JsObject(JsonString), "screenshotConfigs");
            ((WebView) webView.getEngine().getView()).addJavascriptInterface(new JsObject(gson.toJson(parseResult.isOneByOneMode())), "screenshotOneByOneMode");
        } else {
            Log.d(TAG, "Running app in normal mode ");
        }
    }

    /**
     * Reuses a saved tree URI only if a persisted read grant exists for exactly that URI.
     * Otherwise it asks the user to pick the directory, and the copy then happens in
     * onActivityResult.
     */
    private void copyDeployedProtocolFiles() {
        File protocolSourceDirectory = new File(Environment.getExternalStorageDirectory(),
                cordova.getActivity().getPackageName());
        Log.d(TAG, "protocolSourceDirectory: " + protocolSourceDirectory.getAbsolutePath());
        // check if we have the protocolsource directory we needed
        boolean havePermission = false;
        // Null when no directory was ever chosen or after unpersistPermissionAndProtocolPath
        // removed it.
        Uri uri = getSavedProtocolPath();
        if (uri != null) {
            Log.d(TAG, "Checking permissions for protocol source directory.");

            // Enumerate all persisted permissions
            List<UriPermission> uriPermissions = cordova.getContext().getContentResolver().getPersistedUriPermissions();
            // Each persisted grant is logged, and the loop stops at the first entry whose URI
            // equals the saved one and has read access.
            for (UriPermission permission : uriPermissions) {
                Log.d(TAG, "Permissions for URI: " + permission.getUri() +
                        ", Read Permission: " + permission.isReadPermission() +
                        ", Write Permission: " + permission.isWritePermission());

                // Check if the selected directory has read permission
                if (permission.getUri().equals(uri) && permission.isReadPermission()) {
                    havePermission = true;
                    break; // Exit the loop once we find the permission we're looking for
                }
            }
        }

        // if we have both the uri and the permission, copy the files.
        if (uri != null && havePermission) {
            // The copy does file I/O, so it runs on the pool instead of the thread that called
            // initialize.
            cordova.getThreadPool().execute(() -> {
                copyDeployedProtocolFilesA13(uri);
            });
        } else {
            // otherwise let the user select the protocol directory and grant access to it
            selectProtocolDirectory(Uri.fromFile(protocolSourceDirectory));
        }
    }


    /**
     * Derives a language code from a protocol file name by removing ".xml" and splitting on
     * underscores. "form_1234.xml" gives null, "form_1234_de.xml" gives "de", "x_lang.xml" and
     * "x_app.xml" give null, and "release.json" has one part and gives null.
     */
    private String getComponentLang(String baseLang) {
        // replace removes ".xml" anywhere in the name, not only at the end.
        String[] split = baseLang.replace(".xml", "").split("_");

        if (split.length > 1) {
            // File names that are only form_XXXX.xml do not have a language code.
            if (split.length == 2 && split[0].equalsIgnoreCase("form")) {
                return null;
            }

            // The language is the last underscore part, so "a_b_fr.xml" yields "fr" whatever the
            // earlier parts are.
            String last = split[split.length - 1];
            if (last.equalsIgnoreCase("lang") || last.equalsIgnoreCase("app")) {
                return null;
            }
            return last;
        }

        return null;
    }

    // takes a screenshot of the webView and stores it in the screenshots folder
    // the name of the png file will be screenshotName.png
    public String takeScreenshot(String screenshotName, String componentLang) {

        // Returns null on success, "FileAlreadyExists" when the target file is already there, or
        // an exception message. The view is drawn into a bitmap first, and the bitmap is then
        // stored as PNG.
        String errorMessage = "";
        String relativePath = "";
        View view = webView.getView();

        try {
            // createBitmap throws IllegalArgumentException when the view has zero width or height,
            // for example before its first layout; the outer catch reports that.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view is laid out at its current size so the draw reflects its present bounds.
            // Both run on the UI thread, as the view requires; this thread waits for them.
            FutureTask<Void> draw = new FutureTask<>(() -> {
                view.layout(0, 0, view.getWidth(), view.getHeight());
                view.draw(canvas);
                return null;
            });
            // draw.get blocks this pool thread until the UI thread has drawn. An exception in the
            // lambda comes back as ExecutionException into the outer catch. This wait would
            // deadlock if called on the UI thread itself.
            cordova.getActivity().runOnUiThread(draw);
            draw.get();

            // From Q on, the PNG is stored through MediaStore; older versions write straight to
            // the file path.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Context context = null;
                Activity activity = cordova.getActivity();
                if (activity == null) {
                    // A null return here is passed to JavaScript as success even though nothing
                    // was written.
                    return null;
                }
                context = activity.getApplicationContext();
                if (context == null) {
                    return null;
                }

                ContentResolver resolver = context.getContentResolver();

                ContentValues contentValues = new ContentValues();
                // getDirectoryPath also creates the folder and returns the absolute path used for
                // the existence check below.
                relativePath = getDirectoryPath(componentLang);

                //check whether file is already exists or not
                boolean itemExist = checkIfFileExists(relativePath, screenshotName, ".png");
                if (itemExist) {
                    return "FileAlreadyExists";
                }

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, screenshotName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                // A pending entry is hidden from other apps until IS_PENDING is cleared after the
                // bytes are written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, true);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "screenshots" + File.separator + componentLang);

                // insert may return null; requireNonNull below then throws NullPointerException,
                // which the inner catch handles like any other write failure.
                Uri imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    try (OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri))) {
                        // Quality 100 has no effect for PNG, which is lossless; a false return
                        // means nothing usable was written and is turned into an exception.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            fos.flush();
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                            // Clearing IS_PENDING publishes the finished file.
                            resolver.update(imageUri, contentValues, null, null);
                            Log.d(TAG, "Screenshot image saved: " + relativePath + "/" + screenshotName + ".png");
                        } else {
                            throw new Exception("Failed to compress the bitmap");
                        }
                    }
                } catch (Exception e) {
                    // The pending entry is deleted so that a retry is not rejected as already
                    // existing.
                    if (imageUri != null) {
                        resolver.delete(imageUri, null, null);
                    }
                    Log.e(TAG, "Screenshot image not saved, error: " + e + ", file: " + relativePath + "/" + screenshotName + ".png");
                    // The dialog's OK button ends the process, so a failed screenshot stops the
                    // run once the user confirms.
                    showSrgErrDialog(cordova.getContext(), "SRG Error", "Screenshot image not saved, error: " + e + ", file: " + relativePath + "/" + screenshotName + ".png");
                    return e.getMessage();
                }
            } else {
                // Below Q the bytes go straight to the absolute path under public Downloads;
                // getDirectoryPath has already created the folder.
                relativePath = getDirectoryPath(componentLang);
                //check whether file is already exists or not
                boolean itemExist = checkIfFileExists(relativePath, screenshotName, ".png");
                if (itemExist) {
                    return "FileAlreadyExists";
                }

                // Turns the directory into the full file path, for example ".../screenshots/de"
                // becomes ".../screenshots/de/home.png" for the name "home".
                relativePath += "/" + screenshotName + ".png";
                File file = new File(relativePath);
                Log.d(TAG, "Creating screenshot into file " + relativePath);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
            }

        } catch (Exception e) {
            // Catches drawing, bitmap and pre-Q file errors. The message is returned to JavaScript
            // after a terminal error dialog is queued.
            errorMessage = e.getMessage();
            Log.e(TAG, "Screenshot error:" + e);
            showSrgErrDialog(cordova.getContext(), "SRG Error", "Screenshot error: " + e.getMessage());
            return errorMessage;
        }
        return null;

    }


    // save screenshot metadata into a .json file in the screenshots folder, the content
    // of the file is the json string
    public String saveScreenshotMetadata(String screenshotName, String componentLang, String jsonBody) {
        // Writes jsonBody as screenshotName under Downloads/screenshots, or under a componentLang
        // subfolder when it is not null. It returns null on success, a fixed marker before Android
        // 11, "FileAlreadyExists", or an exception message.
        String errorMessage = "";
        String relativePath = "";

        try {
            // Only R and later take the MediaStore path; older versions get the marker string
            // returned at the end and nothing is written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Context context = null;
                Activity activity = cordova.getActivity();
                if (activity == null) {
                    // Null means success to the caller, although nothing has been written.
                    return null;
                }
                context = activity.getApplicationContext();
                if (context == null) {
                    return null;
                }

                ContentResolver resolver = context.getContentResolver();

                ContentValues contentValues = new ContentValues();
                relativePath = getDirectoryPath(componentLang);

                //check whether file is already exists or not
                boolean itemExist = checkIfFileExists(relativePath, screenshotName, ".json");
                if (itemExist) {
                    return "FileAlreadyExists";
                }

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, screenshotName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                // A null componentLang adds no subfolder, so this matches the folder
                // getDirectoryPath(null) returns.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "screenshots" + (componentLang != null ? (File.separator + componentLang) : ""));

                // The entry is inserted before any bytes exist; on failure the catch below deletes
                // it.
                Uri jsonPath = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                OutputStream stream = null;
                try {
                    stream = resolver.openOutputStream(Objects.requireNonNull(jsonPath));
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    stream.write(jsonBody.getBytes());
                    stream.flush();
                    // The stream is closed before the update so that all bytes are written when
                    // the entry is finalized.
                    stream.close();

                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                    // Writes back the values with IS_PENDING set to false for the new entry.
                    resolver.update(jsonPath, contentValues, null, null);
                    Log.d(TAG, "Screenshot metadata saved: " + relativePath + "/" + screenshotName + ".json");

                } catch (Exception e) {
                    // The stream is closed and the half-written entry deleted, so a retry with the
                    // same name is not refused as already existing.
                    if (stream != null) {
                        stream.close();
                    }
                    if (jsonPath != null) {
                        resolver.delete(jsonPath, null, null);
                    }
                    Log.e(TAG, "Screenshot metadata not saved, error: " + e + ", file: " + relativePath + "/" + screenshotName + ".json");
                    showSrgErrDialog(cordova.getContext(), "SRG Error", "Screenshot metadata not saved, error: " + e + ", file: " + relativePath + "/" + screenshotName + ".json");
                    // The message is returned after the terminal dialog is queued; the process
                    // ends only when OK is pressed.
                    return e.getMessage();
                }

            } else {
                // Reported through the error callback, since only a null result counts as success.
                return "SaveScreenshotMetadataSupportedOnlyOnAndroid11";
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            Log.e(TAG, "Screenshot error:" + e);
            showSrgErrDialog(cordova.getContext(), "SRG Error", "Screenshot error: " + e.getMessage());
            return errorMessage;
        }
        return null;

    }

    /**
     * Builds and creates public Downloads/screenshots, plus a componentLang subfolder when given.
     * "de" gives ".../Download/screenshots/de". The mkdirs result is ignored, so the path is
     * returned even if creation failed.
     */
    private String getDirectoryPath(String componentLang) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir,"screenshots" + (componentLang != null ? File.separator + componentLang : ""));
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Joins folder, name and extension with "/" and checks the plain file system, for example
     * ".../screenshots/de" + "/" + "home" + ".png".
     */
    private boolean checkIfFileExists(String filepath, String itemName, String fileExtension) {
        //checking if file exists or not
        String file = filepath + "/" + itemName + fileExtension;
        Log.d(TAG, "File=" + file);

        boolean itemExist = false;
        File imagePath = new File(file);
        if (imagePath.exists()) {
            itemExist = true;
        }
        Log.d(TAG, "return result=" + itemExist);
        return itemExist;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the protocol directory picker is handled here; other request codes are ignored.
        if (requestCode == REQUEST_CODE_PROTOCOL_DIRECTORY) {
            // With a result of OK but no data, nothing happens and no dialog is shown.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uriToLoad = data.getData();
                    // The grant and the URI are stored first, so the next launch can copy without
                    // asking again.
                    persistPermissionAndProtocolPath(uriToLoad);
                    copyDeployedProtocolFilesA13(uriToLoad);

                }
            } else {
                // Cancelling the picker ends the run through the terminal dialog, because no
                // protocol can be loaded.
                showSrgErrDialog(cordova.getContext(), "SRG Error", "Please restart SRG and select the folder that contains the protocol for SRG.");
            }
        }
    }

    /**
     * A persisted grant keeps access to the tree across restarts; together with the saved URI it
     * satisfies the check in copyDeployedProtocolFiles next time.
     */
    private void persistPermissionAndProtocolPath(@NonNull Uri pathUri) {
        cordova.getContext().getContentResolver().takePersistableUriPermission(
                pathUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        saveProtocolPath(pathUri);
    }

    /**
     * Drops the grant and the stored URI after a wrong directory was picked, so the next launch
     * prompts for the folder again.
     */
    private void unpersistPermissionAndProtocolPath(@NonNull Uri pathUri) {
        cordova.getContext().getContentResolver().releasePersistableUriPermission(
                pathUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        deleteSavedProtocolPath();
    }


    /**
     * Opens the system folder picker on the primary volume, with its start location moved toward
     * the package-named folder. The intent is built only from Q on, and this method is reached
     * only from the API 31 and later path.
     */
    private void selectProtocolDirectory(Uri uriToLoad) {
        Context context = cordova.getContext();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        }
        String[] uriSegments = uriToLoad.toString().split("/");
        // The last segment of the file URI, here the package name, because the caller passes a URI
        // ending in the package folder.
        String startDir = uriSegments.length > 0 ? uriSegments[uriSegments.length - 1] : "";
        // Now get startDir to the right format...
        Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
        String scheme = uri.toString();
        scheme = scheme.replace("/root/", "/document/");
        scheme += "%3A" + startDir;
        uri = Uri.parse(scheme);
        intent.putExtra("android.provider.extra.INITIAL_URI", uri);

        // Requesting a persistable grant is what later allows takePersistableUriPermission in
        // persistPermissionAndProtocolPath.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The user's choice comes back through onActivityResult with
        // REQUEST_CODE_PROTOCOL_DIRECTORY.
        cordova.startActivityForResult(this, intent, REQUEST_CODE_PROTOCOL_DIRECTORY);
    }

    private void saveProtocolPath(@NonNull Uri protocolPath) {
        Context context = cordova.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREFS_KEY_URI, protocolPath.toString());
        // commit writes synchronously, so the URI is stored before the copy that follows in
        // onActivityResult.
        editor.commit();
    }

    private Uri getSavedProtocolPath() {
        Context context = cordova.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String uriString = sharedPrefs.getString(PREFS_KEY_URI, null);
        if (uriString != null) {
            // The stored text is parsed back into the same URI, so the equals test against
            // persisted grants can match.
            return Uri.parse(uriString);
        }
        return null;
    }

    private void deleteSavedProtocolPath() {
        Context context = cordova.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(PREFS_KEY_URI);
        editor.commit();
    }


    /**
     * Empties the destination folder, then finds files/screenshotgeneration/protocol in the chosen
     * tree. A protocol.zip there is unzipped, and the page is reloaded only if release.json
     * results. Otherwise each file is copied and described in a release JSON that the page
     * receives as "injectedObject".
     */
    private void copyDeployedProtocolFilesA13(Uri uri) {
        // A null tree URI stops the run through the terminal dialog.
        if (uri == null) {
            showSrgErrDialog(cordova.getContext(), "SRG Error", "No protocol directory selected!");
            return;
        }

        // fromTreeUri can return null, and then the destination is left emptied and nothing is
        // copied.
        DocumentFile documentFile = DocumentFile.fromTreeUri(cordova.getContext(), uri);

        File protocolDestinationDirectory = new File(cordova.getActivity().getFilesDir(),
                "files" + File.separator + "releases" + File.separator + "screenshot_protocol");
        if (!protocolDestinationDirectory.exists()) {
            Log.d(TAG, "Creating protocol destination directory");
            // Creates the missing parent folders along with screenshot_protocol.
            protocolDestinationDirectory.mkdirs(); // Use mkdirs to also create any necessary but nonexistent parent directories
        } else {
            // empty existing screenshot protocol files if any
            File[] files = protocolDestinationDirectory.listFiles();
            for (File file : files) {
                Log.d(TAG, "Deleting " + file.getName());
                file.delete();
            }
        }

        DocumentFile documentFileSrc;
        if (documentFile != null) {
            try {
                // a missing directory on the way ends up in the catch block below
                documentFileSrc = documentFile.findFile("files").findFile("screenshotgeneration").findFile("protocol");
            } catch (Exception e) {
                // The saved URI and grant are released so the next launch shows the picker again
                // instead of reusing a wrong folder.
                unpersistPermissionAndProtocolPath(uri);
                showSrgErrDialog(cordova.getContext(), "SRG Error", "Cannot finding protocol directory. Have you manually selected a wrong directory? Error is: " + e.getMessage());
                e.printStackTrace();
                return;
            }

            // Reached only when files and screenshotgeneration were found but protocol was not.
            if (null == documentFileSrc) {
                Log.d("TAG", "Protocol source directory is empty!");
                showSrgErrDialog(cordova.getContext(), "SRG Error", "Selected protocol source directory is empty! Make sure the correct protocol directory is selected!");
            } else {
                // handle the case of uncompressed files
                DocumentFile protocolzip = documentFileSrc.findFile("protocol.zip");
                if (null == protocolzip) {
                    //Check if there are files inside the protocol directory
                    DocumentFile[] files = documentFileSrc.listFiles();
                    // An existing but empty protocol folder ends the run through the terminal
                    // dialog.
                    if (files.length == 0) {
                        Log.d(TAG, "No files found inside protocol directory");
                        showSrgErrDialog(cordova.getContext(), "SRG Error", "No files found inside protocol directory!");
                        return;
                    }

                    //Sorts all the files inside the directory Alphabetically
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Name order fixes the order of the components in the release JSON;
                        // Comparator.comparing needs API 24, and every name must be non-null.
                        Arrays.sort(files, Comparator.comparing(DocumentFile::getName));
                    }

                    List<ReleaseItem> releases = new ArrayList<>();

                    // Create Json object to be passed to the Web View
                    Gson gson = new Gson();

                    // Create initial Release
                    ReleaseItem releaseInit = new ReleaseItem();
                    // The id matches the destination folder name "screenshot_protocol" that the
                    // files are copied into.
                    releaseInit.id = "screenshot_protocol";
                    releaseInit.type = 1;


                    for (DocumentFile protocolDocFile : files) {
                        String fileName = protocolDocFile.getName();
                        Log.d(TAG, "Copying file: " + fileName);

                        File destinationFile = new File(protocolDestinationDirectory, fileName);

                        // The list is created on the first file, so a release always has at least
                        // one component here, since an empty folder returned earlier.
                        if (releaseInit.comps == null) {
                            releaseInit.comps = new ArrayList<>();
                        }

                        Component component = new Component();
                        // A new random id on every run, so component ids are not stable across
                        // launches.
                        component.id = UUID.randomUUID().toString();
                        component.filename = fileName;
                        // Language comes from the file name rules in getComponentLang; files
                        // without one leave lang unset.
                        String lang = getComponentLang(fileName);
                        if (lang != null)
                            component.lang = lang;

                        // The size is the source length in bytes, taken before the line-based
                        // copy, which may rewrite line endings.
                        component.size = protocolDocFile.length();
                        releaseInit.comps.add(component);

                        try {
                            saveUriToFile(cordova.getContext(), protocolDocFile.getUri(), destinationFile.getAbsolutePath());
                        } catch (IOException e){
                            // A copy error queues the terminal dialog, but the loop goes on with
                            // the remaining files until the user presses OK.
                            showSrgErrDialog(cordova.getContext(), "SRG Error", "Error saving Uri to file: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    releases.add(releaseInit);
                    // The TypeToken keeps the element type so that each ReleaseItem and its
                    // components are serialized.
                    final String ReleasesJsonString = gson.toJson(releases, new TypeToken<ArrayList<ReleaseItem>>(){}.getType());

                    Log.d(TAG, "Releases Object is: " + ReleasesJsonString);
                    // Both calls touch the WebView and must run on the UI thread. The reload is
                    // needed because an added JavaScript interface becomes visible to the page
                    // only after its next load.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            //Pass Releases Object to the Webview
                            ((WebView) webView.getEngine().getView()).addJavascriptInterface(new JsObject(ReleasesJsonString), "injectedObject");
                            ((WebView) webView.getEngine().getView()).reload();
                        }
                    });

                } else {
                    // protocol.zip is present, unzip to destination directory
                    try {
                        long startTime = System.currentTimeMillis();
                        // The archive is extracted flat into the emptied destination; the timing
                        // is only logged.
                        unzip(protocolzip, protocolDestinationDirectory);
                        long endTime = System.currentTimeMillis();
                        Log.d(TAG, "Time to unzip protocol files: " + (endTime - startTime) + "ms");
                        // Verify if release.json exists
                        File releaseFile = new File(protocolDestinationDirectory, "release.json");
                        // A missing release.json is only logged: no dialog, no reload, and the
                        // page keeps its current state.
                        if (!releaseFile.exists()) {
                            Log.d(TAG, "Release.json file not found in the protocol directory!");
                        } else {
                             try {
                                // Reloads so the page reads the newly extracted files; no
                                // injectedObject is added on this path.
                                cordova.getActivity().runOnUiThread(() -> {
                                    ((WebView) webView.getEngine().getView()).reload();
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "Error reloading webview: " + e.getMessage());
                            }
                        }
                    } catch (IOException e) {
                        // Any unzip failure, including an entry outside the folder, ends the run
                        // through the terminal dialog.
                        showSrgErrDialog(cordova.getContext(), "SRG Error", "Error unzipping file: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Copies the protocol from the OBB folder, calls the page's release JSON "injectedObject", and
     * returns false only when the folder is missing or empty. Unlike the tree-based copy, the
     * destination is not emptied first.
     */
    private boolean copyDeployedProtocolFilesA11() {
        File protocolSourceDirectory = new File(cordova.getActivity().getObbDir(),
                "files" + File.separator + "screenshotgeneration" + File.separator + "protocol");
        if (!protocolSourceDirectory.exists()) {
            // Creates the expected OBB folder when absent; an empty new folder then makes the
            // method return false below.
            protocolSourceDirectory.mkdirs();
        }

        File protocolDestinationDirectory = new File(cordova.getActivity().getFilesDir(),
                "files" + File.separator + "releases" + File.separator + "screenshot_protocol");
        if (!protocolDestinationDirectory.exists()) {
            protocolDestinationDirectory.mkdirs(); // Use mkdirs to also create any necessary but nonexistent parent directories
        }

        File[] files = protocolSourceDirectory.listFiles();
        if (files == null || files.length == 0) {
            Log.d(TAG,"No Files Found inside protocol directory");
            // False tells detectLaunchingMode to stop before keeping the screen on or adding
            // configurations.
            return false;
        }

        //Sorts all the files inside the directory Alphabetically
        for (int i = 0; i < files.length; i++) {
            for (int j =i+1; j < files.length; j++) {
                if (files[i].getName().compareTo(files[j].getName()) > 0) {
                    File temp = files[i];
                    files[i] = files[j];
                    files[j] = temp;
                }
            }
        }

        // Create Json object to be passed to the Web View
        Gson gson = new Gson();

        // Create initial Release
        ReleaseItem releaseInit = new ReleaseItem();
        // The same release id and type as the tree-based copy, so the page sees one format either
        // way.
        releaseInit.id = "screenshot_protocol";
        releaseInit.type = 1;

        List<ReleaseItem> releases = new ArrayList<>();

        for (File protocolFile : files) {
            String fileName = protocolFile.getName();
            Log.d(TAG, "Copying file :" + fileName);

            File destinationFile = new File(protocolDestinationDirectory, fileName);

            if (releaseInit.comps == null) {
                releaseInit.comps = new ArrayList<>();
            }

            Component component = new Component();
            component.id = UUID.randomUUID().toString();
            component.filename = fileName;
            String lang = getComponentLang(fileName);
            if (lang != null)
                component.lang = lang;
            // Length in bytes of the source file, read before the line-based copy.
            component.size = protocolFile.length();
            releaseInit.comps.add(component);

            // Copies as text line by line: each line is followed by the line separator, so line
            // endings are rewritten and a final newline is added if missing.
            try (BufferedReader reader = new BufferedReader(new FileReader(protocolFile));
                 BufferedWriter writer = new BufferedWriter(new FileWriter(destinationFile))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    writer.append(line);
                    writer.newLine();
                }
                writer.flush();
            } catch (IOException e) {
                // Queues the terminal dialog but keeps copying the remaining files.
                showSrgErrDialog(cordova.getContext(), "SRG Error", "Could not copy file " + protocolFile.getName() + " to the destination directory: " + e.getMessage());
                e.printStackTrace();
            }
        }

        releases.add(releaseInit);
        final String ReleasesJsonString = gson.toJson(releases, new TypeToken<ArrayList<ReleaseItem>>(){}.getType());
        Log.d(TAG, "Releases Object is: " + ReleasesJsonString);

        //Pass Releases Object to the Webview
        ((WebView) webView.getEngine().getView()).addJavascriptInterface(new JsObject(ReleasesJsonString), "injectedObject");
        return true;
    }

    /**
     * Copies a content URI into a local file as text, line by line, with each line followed by the
     * line separator. An IOException goes to the caller; a null stream from openInputStream
     * becomes a NullPointerException through requireNonNull.
     */
    public void saveUriToFile(Context context, Uri uri, String filePath) throws IOException {
        long startTime = System.currentTimeMillis();

        // The writer opens first, so the target file is created or truncated even if the source
        // then fails to open.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.append(line);
                    writer.newLine();
                }
                writer.flush();
            }
            // Closing the reader above already closed this stream; closing it again has no further
            // effect.
            if (inputStream != null) {
                inputStream.close();
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Time to save file: " + (endTime - startTime) + "ms");
    }


    /**
     * The dialog cannot be dismissed without pressing OK, and OK ends the whole process. Every
     * error shown through it is therefore terminal for the app. It is built and shown on the main
     * thread, since callers may run on the plugin thread pool.
     */
    public static void showSrgErrDialog(final Context context, String title, String message) {
        // show the error alert and exit
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main looper because a dialog must be built and shown on the UI thread.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Ends the whole process, not only the activity.
                            System.exit(0);
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        });
    }

    /**
     * Lets the window draw behind the system bars and keeps the webview clear of
     * the status bar, the navigation bar and the keyboard by setting its top and
     * bottom margins from the window insets.
     */
    private void injectBottomSafeArea() {
        // Without an activity there is no window to adjust, so nothing is changed.
        Activity activity = cordova.getActivity();
        if (activity == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();

        // The window now draws under the system bars, so the margins set below are what keeps the
        // web view clear of them.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsController windowInsetsController = decorView.getWindowInsetsController();
            // 1. Make sure the navigation bar is still visible when we swipe from the bottom.
            // 2. Make sure the status bar is still visible when we swipe from the top.
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

            // Runs on every inset change, so the margins follow the keyboard and bars as they
            // appear and disappear.
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, windowInsets) -> {
                Insets keyboardInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                Insets statusBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets bottomBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // The bottom margin is the largest of the keyboard, system bars and navigation bar
                // bottoms. A keyboard of 800 px with a 48 px navigation bar gives 800; with the
                // keyboard hidden it gives 48.
                int bottomInset = Math.max(keyboardInset.bottom, statusBarInset.bottom);
                bottomInset = Math.max(bottomInset, bottomBarInset.bottom);
                // The top margin is the top of the system bars, which covers the status bar.
                int topInset = statusBarInset.top;

                // The lambda's own parameter is v, so this.webView is the plugin's Cordova web
                // view; its engine view is cast to WebView.
                WebView webView = (WebView) this.webView.getEngine().getView();
                // Assumes the web view's layout params support margins; other params would throw
                // ClassCastException.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                mlp.bottomMargin = bottomInset;
                mlp.topMargin = topInset;
                webView.setLayoutParams(mlp);

                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            });

            // When the decor view's bottom edge moves, a new inset pass is requested so the
            // margins are computed again.
            decorView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (bottom != oldBottom) {
                    decorView.requestApplyInsets();
                }
            });
        }
    }

    /**
     * Extracts every file entry of the zip straight into destinationDir. Folder paths are dropped,
     * so "a/b/release.json" becomes "release.json", and two entries with the same name overwrite
     * each other, the later one winning.
     */
    private void unzip(DocumentFile documentFile, File destinationDir) throws IOException {
        try (InputStream inputStream = cordova.getContext().getContentResolver().openInputStream(documentFile.getUri())) {
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
                ZipEntry zipEntry;
                // One 8 KB buffer is reused for every entry.
                byte[] buffer = new byte[8192];
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue; // Skip directories to avoid extracting them
                    }
                    // Extract only the file name, not the path
                    String fileName = new File(zipEntry.getName()).getName();
                    if (fileName.isEmpty()) {
                        continue; // Skip if the entry is empty
                    }

                    File newFile = new File(destinationDir, fileName);
                    // Canonical paths resolve ".." and links. An entry named ".." resolves to the
                    // parent of destinationDir, fails the prefix test and aborts the extraction.
                    String destPath = destinationDir.getCanonicalPath();
                    String destFilePath = newFile.getCanonicalPath();

                    // Security check to ensure we're not writing files outside the target directory
                    if (!destFilePath.startsWith(destPath)) {
                        throw new IOException("Entry is outside of target directory: " + fileName);
                    }

                    // Ensure parent directories are created
                    newFile.getParentFile().mkdirs();

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // this file.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    // Moves to the end of the current entry before the next getNextEntry call.
                    zis.closeEntry();
                }
            }
        } catch (Exception e) {
            // Any failure, including the IOException thrown above, is wrapped again, so the caller
            // sees one message prefixed with "Failed to unzip file:".
            Log.e(TAG, "Error unzipping file: " + e.getMessage());
            throw new IOException("Failed to unzip file: " + e.getMessage(), e);
        }
    }


    /**
     * A non-static inner class, so onReceive can call onTimeZoneChanged on the plugin instance
     * that registered it.
     */
    public class TimeZoneChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Checks the action again, so only the time zone broadcast triggers a
                // notification.
                if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    onTimeZoneChanged();
                }
            } catch (Throwable e) {
                // Throwable is caught so that a failure while notifying JavaScript is logged
                // instead of escaping onReceive and crashing the app.
                Log.e(TAG, "TimeZoneChangedReceiver.onReceive, exception in plugin: " + e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Log.d(TAG, "Stack trace: ");
                Log.d(TAG, sw.toString());
            }
        }
    }
}
