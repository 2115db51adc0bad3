/*
 * Receives each log entry to forward; an implementation may throw JSONException while converting
 * it.
 */
package com.lansatra;

import org.json.JSONException;

interface SignantBLELoggerListener {
    void logCallBack(LogEntry logEntry) throws JSONException;
}
