/*
 * Implements the framework's logger by writing each message to Android's Log and also forwarding
 * it as a log entry to a listener, which SignantBLE implements to show it on the page. Errors
 * carry their code and exception as an ErrorLogEntry.
 */
package com.lansatra;

import android.util.Log;

public class SignantBLELogger implements SignantBLEFW.SignantBLEFWLogger {

    private SignantBLELoggerListener listener;

    SignantBLELogger(SignantBLELoggerListener listener) {
        this.listener = listener;
    }

    /**
     * Tag and message are joined with one space. Any exception from the listener, such as a
     * JSONException, is caught and printed, so forwarding a message does not throw into the code
     * that logged it.
     */
    private void logJsMessage(String tag, String message, LogLevel logLevel) {
        if (listener != null) {
            try {
                listener.logCallBack(new LogEntry(String.format("%s %s", tag, message), logLevel));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void logJsErrorMessage(String tag, String errorCode, String message, Exception ex) {
    	if (listener != null) {
            try {
                listener.logCallBack(new ErrorLogEntry(errorCode, String.format("%s %s",tag, message), ex));
			} catch (Exception e) {
                e.printStackTrace();
			}
    	}
    }
    
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
        logJsMessage(tag, message, LogLevel.Debug);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
        logJsMessage(tag, message, LogLevel.Info);
    }

    @Override
    public void warning(String tag, String message) {
        Log.w(tag, message);
        logJsMessage(tag, message, LogLevel.Warning);
    }

    @Override
    public void error(String tag, String devCode, String message, Exception ex) {
        // The Android log line holds the code and message only; the exception goes just to the
        // forwarded entry.
        Log.e(tag, "Error: " + devCode + " " + message);
        logJsErrorMessage(tag, devCode, message, ex);
    }

}
