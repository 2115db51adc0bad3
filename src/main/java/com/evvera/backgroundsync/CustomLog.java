/*
 * Keeps one process-wide logger that writes each message to Logcat and appends it to a text buffer
 * held in private SharedPreferences. When the buffer reaches 50 lines, it is written to a new
 * timestamped file under the app's files directory and then emptied. setContext must be called
 * before logging, because without a context messages are dropped. cleanOldLogs replays an older
 * single log file into the buffer and then deletes that file.
 */
package com.evvera.backgroundsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomLog {

    private static CustomLog instance;
    private Context context = null;
    private static final String LOG_FILE_NAME = "background_sync_plugin.log";
    private static final String LOG_BUFFER_KEY = "BgSync_CustomLogPrefs";
    /**
     * Opened lazily on the first logged message once a context is known.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Guards the read, append and write of the buffer, so concurrent callers on this instance do
     * not overwrite each other's lines.
     */
    private final Object sharedPreferencesLock = new Object();

    private CustomLog() {}

    public static synchronized CustomLog getInstance() {
        if (instance == null) {
            instance = new CustomLog();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void d(String tag, String message) {
        log(tag, message, "DEBUG");
    }

    public void i(String tag, String message) {
        log(tag, message, "INFO");
    }

    public void e(String tag, String message) {
        log(tag, message, "ERROR");
    }

    public void w(String tag, String message) {
        log(tag, message, "WARN");
    }
    private void log(String tag, String message, String level) {

        final String FORMAT_PRE_24 = "yyyy-MM-dd'T'HH:mm:ssZ";
        final String FORMAT_POST_24 = "yyyy-MM-dd'T'HH:mm:ssXXX";
        SimpleDateFormat sdf = null;
        String timeStamp  = null;

        // The X pattern for zone offsets such as +02:00 is only supported from API 24; earlier
        // versions use Z, which gives +0200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sdf = new SimpleDateFormat(FORMAT_POST_24);
        }else{
            sdf = new SimpleDateFormat(FORMAT_PRE_24);
        }
        timeStamp = sdf.format(new Date());

        String logMessage = String.format("%s - %s %s: %s", timeStamp, level, tag, message);

        // The check comes after formatting, so a missing context drops the message entirely,
        // including its Logcat output.
        if (context == null) {
            Log.e("CustomLog", "Context is not set. Cannot log message.");
            return;
        }
        if (sharedPreferences == null){
            sharedPreferences = context.getSharedPreferences(LOG_BUFFER_KEY, Context.MODE_PRIVATE);
        }
        synchronized (sharedPreferencesLock) {
            String logBuffer = sharedPreferences.getString("logBuffer", "");
            logBuffer += logMessage + "\n";
            // Check if the buffer has reached a maximum size
            if (logBuffer.split("\n").length >= 50) {
                Log.d("CustomLog", "Flushing log buffer to file");
                // Flush the log buffer to the file
                String fileName = String.format("%d_%03d_bg_sync_plugin.log", System.currentTimeMillis()/1000, System.currentTimeMillis()%1000);
                Log.d("CustomLog", "Log file name: " + context.getFilesDir());
                File logFile = new File(context.getFilesDir(), "files/releases/logs/" + fileName);
                logFile.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(logFile);
                     OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                    osw.write(logBuffer);
                    // The buffer is cleared only after a successful write; if writing fails, the
                    // lines stay buffered and the flush is tried again on the next message.
                    logBuffer = ""; // Clear the buffer
                } catch (IOException e) {
                    Log.e("CustomLog", "Error writing to log file", e);
                }
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("logBuffer", logBuffer);
            editor.apply();
        }
        // Messages with an unknown level are still buffered but produce no Logcat output.
        switch (level) {
            case "DEBUG": Log.d(tag, message); break;
            case "INFO": Log.i(tag, message); break;
            case "ERROR": Log.e(tag, message); break;
            case "WARN": Log.w(tag, message); break;
            default: break;

        }
    }

    public void cleanOldLogs() {

        String logLine;
        // Needs setContext to have been called first; unlike log, this method does not check for a
        // null context.
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        if (!logFile.exists()) {
            return;
        }
        try (FileInputStream fis = context.openFileInput(LOG_FILE_NAME);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr)) {
            while ((logLine = br.readLine()) != null) {
                // Each replayed line goes through log again, so it gets a new timestamp prefix and
                // can itself trigger a flush.
                this.log("CustomLog", logLine, "INFO");
                Log.d("CustomLog", "Processing old log file, line: " + logLine);
            }
        } catch (IOException e) {
            Log.e("CustomLog", "Error reading from log file", e);
        }
        try{
            if (logFile.delete()) {
                this.log("CustomLog", "Log file deleted", "INFO");
            } else {
                this.log("CustomLog", "Error deleting old log file", "ERROR");
            }
        } catch (Exception e) {
            this.log("CustomLog", "Error deleting old log file: " + e.getMessage(), "ERROR");
        }
    }
}
