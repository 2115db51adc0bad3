/*
 * Holds a log message and level and builds a JSON object with message and logLevel keys; the
 * message is escaped with JSON simple when the entry is created.
 */
package com.lansatra;

import org.json.JSONException;
import org.json.simple.JSONObject;

public class LogEntry {

    private String message;
    private LogLevel logLevel;

    LogEntry(String msg, LogLevel logLevel) {
        this.message = JSONObject.escape(msg);
        this.logLevel = logLevel;
    }

    org.json.JSONObject toJSON() throws JSONException {
        org.json.JSONObject logObjToJSON = new org.json.JSONObject();
        logObjToJSON.put("message", message);
        // putOpt leaves out the logLevel key when getValue() returns null.
        logObjToJSON.putOpt("logLevel", logLevel.getValue());
        return logObjToJSON;
    }

}
