/*
 * Pairs a stored request's key with its parsed JSON body; the fields can be read from anywhere in
 * the package.
 */
package com.evvera.backgroundsync;

import org.json.JSONObject;

//Queued request
class QueuedRequest {

    String requestId;
    JSONObject requestJson;

    public QueuedRequest(String requestId, JSONObject requestJson) {
        this.requestId = requestId;
        this.requestJson = requestJson;

    }
}
