/*
 * Starts the video call screen for the Cordova plugin and reports how it ended back to the host
 * through the static postResultCallBack, then finishes. onCreate reads the token and URL extras,
 * checks for a network and a token, and then either starts the call at once or shows a layout and
 * asks for camera and microphone. onRequestPermissionsResult starts the call once both are
 * granted, and onActivityResult maps the call's outcome, or a cancel, to an error code plus log
 * entries. token and URL live in fields so the permission callback can start the call later with
 * the values read in onCreate.
 */
package com.zalnofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalnofen.video_call.integration.TelehealthIntegrator;
import com.zalnofen.video_call.integration.model.LogEntry;
import com.zalnofen.video_call.integration.model.TelehealthError;
import com.zalnofen.video_call.integration.model.TelehealthResult;
import com.zalnofen.video_call.ui.TelehealthVideoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Small intermediary Activity that exists to start the video call but control all inputs and outputs
 * to the internal telehealth classes.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "LauncherActivity";
    /**
     * Request code that onRequestPermissionsResult matches; answers with any other code are
     * ignored.
     */
    private static final int REQ_CAMERA_AND_OR_AUDIO_REQ = 43;
    /**
     * Request code for the video call; onActivityResult parses a call result only when this code
     * comes back.
     */
    private static final int LAUNCHER_REQUEST_CODE = 12021;
    /**
     * Set once in onCreate from the extras and read again when the call starts after the
     * permission prompt.
     */
    private String token = null;
    private String URL = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // fetch our parameters that allow us to start-up.
        token = getIntent().getStringExtra("token");
        URL = getIntent().getStringExtra("URL");

        // Network is checked before the token, so with neither present the host gets
        // ERROR_NO_NETWORK.
        if (!initialIsNetwork())
        {
            SignantTeleHealth.postResultCallBack( TelehealthError.ERROR_NO_NETWORK, singleEntryLog(Log.DEBUG, TAG, "No network on startup"));
            finish();
            return;
        }

        // URL is not checked here; a missing URL extra is passed on to the call as null.
        if (token == null)
        {
            SignantTeleHealth.postResultCallBack( TelehealthError.ERROR_NO_TOKEN_FETCH, singleEntryLog(Log.DEBUG, TAG, "No JWT Token on startup"));
            finish();
            return;
        }
        boolean perms = initialIsPerms(this);
        // With both permissions already held no layout is set and the call starts straight away.
        // A recreated activity (saved state given) starts neither again: the call or the prompt it
        // started is still showing and answers to this instance.
        if (perms)
        {
            if (savedInstanceState == null)
                ourStartActivity(this, token, URL);
        }
        else
        {
            // The layout is looked up by name in the app's package at runtime rather than through
            // a generated resource constant.
            setContentView(getResources().getIdentifier("launcher_activity", "layout",getPackageName()));
            if (savedInstanceState == null)
                askForPerms(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is reported as OK with a log line whatever the request code was.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            SignantTeleHealth.postResultCallBack(TelehealthError.OK, singleEntryLog(Log.DEBUG, TAG, "User cancelled the video call."));
            finish();
        }
        else
        {
            // A non-cancelled result with another request code posts nothing and leaves this
            // activity open.
            if (requestCode == LAUNCHER_REQUEST_CODE)
            {
                TelehealthResult result = TelehealthIntegrator.parseActivityResult(data);
                // A null error in the parsed result becomes OK, and the call's own log entries are
                // passed through unchanged.
                SignantTeleHealth.postResultCallBack((result.getError() != null) ? result.getError() : TelehealthError.OK, result.getLogs());
                finish();
            }
        }
        // we're done... stop this activity.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CAMERA_AND_OR_AUDIO_REQ:
                if (grantResults.length > 0) {
                    List<LogEntry> logs = new ArrayList<>();
                    boolean cameraOrMicDenied = false;
                    // Grants are read by index against permissions[i]; each denial replaces the
                    // log list, so if both are denied only the RECORD_AUDIO line reaches the host.
                    for (int i = 0; i < grantResults.length; i++) {
                        String perm = permissions[i];
                        if (android.Manifest.permission.CAMERA.equals(perm) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            logs = singleEntryLog(Log.DEBUG, TAG, "CAMERA perm not granted");
                            cameraOrMicDenied = true;
                        }
                        if (android.Manifest.permission.RECORD_AUDIO.equals(perm) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            logs = singleEntryLog(Log.DEBUG, TAG, "RECORD_AUDIO perm not granted");
                            cameraOrMicDenied = true;
                        }
                    }
                    if (cameraOrMicDenied) {
                        SignantTeleHealth.postResultCallBack(TelehealthError.ERROR_GENERAL, logs);
                        finish();
                    } else {
                        // Both granted: the call starts with the token and URL saved in onCreate.
                        ourStartActivity(this, token, URL);
                    }
                } else {
                    // Cancelled out of permission request, tell host-app
                    SignantTeleHealth.postResultCallBack(TelehealthError.ERROR_GENERAL, singleEntryLog(Log.DEBUG, TAG, "User cancelled perm pop-up before answering"));
                    finish();
                }
                break;
            default:
                break;
        }
    }


    /**
     * The intent is built from this activity and started on the passed one; every caller passes
     * this, so both are the same object.
     */
    private void ourStartActivity(Activity activity, String token, String URL) {
        Intent intent = TelehealthVideoActivity.Companion.createIntent(this, token, URL);
        activity.startActivityForResult(intent, LAUNCHER_REQUEST_CODE);
    }

    private boolean initialIsNetwork() {
        return isNetworkAvailable();
    }

    /**
     * True only when camera and audio recording are both already granted.
     */
    private boolean initialIsPerms(Context context) {
        if (!hasPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO))
        {
            return false;
        }
        return true;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQ_CAMERA_AND_OR_AUDIO_REQ.
     */
    private void askForPerms(final Activity context)
    {
        // Set up the permissions we are going to ask for
        ArrayList<String> permArray = new ArrayList<String>();
        permArray.add(android.Manifest.permission.CAMERA);
        permArray.add(android.Manifest.permission.RECORD_AUDIO);
        // Convert the array into a simple array for the permission request
        String[] permList = new String[permArray.size()];
        permArray.toArray(permList);
        // Request the permissions
        context.requestPermissions(permList, REQ_CAMERA_AND_OR_AUDIO_REQ);
    }

    /**
     * getActiveNetworkInfo gives null when there is no default network; only a connected network
     * counts.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Wraps one message in a new list stamped with the current time, the shape postResultCallBack
     * takes.
     */
    private List<LogEntry> singleEntryLog(int level, String tag, String message)
    {
        List<LogEntry> logs = new ArrayList<>();
        logs.add(new LogEntry(level, tag, message, formatDateNow()));
        return logs;
    }


    /**
     * Formats local time with the zone's short name; a UTC zone is rewritten to a +00:00 offset,
     * other zone names are left as formatted.
     */
    private String formatDateNow()
    {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz");
        String f = s.format(new Date());
        f = f.replace(" UTC", "+00:00");
        return f;
    }

    private boolean hasPermission(final String permission) {
        final int status = ContextCompat.checkSelfPermission(this, permission);
        Log.v(TAG, "permission: " + permission + " = \t\t" + (status == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * hasPermission is evaluated before the && so every permission is checked and logged even
     * after one is denied; with camera denied, audio is still checked.
     */
    private boolean hasPermissions(final String... permissions) {
        boolean granted = true;
        for (String permission : permissions)
        {
            granted = hasPermission(permission) && granted;
        }
        return granted;
    }
}
