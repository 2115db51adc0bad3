/*
 * Extends a log entry with an optional error code and exception, adding them as extra keys to the
 * base class's JSON; the exception's full stack trace is printed into a string first.
 */
package com.lansatra;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogEntry extends LogEntry {

    String errorCode;
    Exception exception;

    ErrorLogEntry(String errorCode, String message, Exception ex) {
        super(message, LogLevel.Error);
        this.errorCode = errorCode;
        this.exception = ex;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject errObjToJSON = super.toJSON();
        if (errorCode != null) {
            errObjToJSON.put("errorCode", errorCode);
        }
        if (exception != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String stackTrace = sw.toString();
            // The trace is escaped with JSON simple before org.json stores it, and org.json
            // escapes it again when written, so its line breaks reach the JSON text as backslash
            // sequences.
            errObjToJSON.put("stackTrace", org.json.simple.JSONObject.escape(stackTrace));
        }
        return errObjToJSON;
    }

}
