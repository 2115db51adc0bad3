/*
 * Builds signed request packages for the sync queue. Each package is a JSON object that holds a
 * serialized body, the URL path from configuration and an authorization header. A body pairs a
 * message envelope with a req array of typed entries. The envelope carries app, device, trial,
 * terminal and patient values, optional user and profile ids, and a local timestamp. The req array
 * holds one saveRecording entry, or one completeFileTransfer entry per recording result. Both
 * public builders make the envelope, serialize the body once and sign that exact text in
 * calculateAuthHeader, so the body text must not change after signing.
 */
package com.evvera.backgroundsync;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
  /**
   * Returns the package already serialized, while buildFileTransferCompleteRequest returns the
   * JSONObject; both carry the same keys body, url and authHeader. saveRecordingData must hold
   * form and rec objects, or getJSONObject throws JSONException.
   */
  public static String buildSaveRecordingRequest(
          JSONObject saveRecordingData,
          Map<String, String> configuration) throws NoSuchAlgorithmException, InvalidKeyException, JSONException {

    // patientKey is the HMAC key, and patientId is the key id used when no user profile id is
    // configured.
    String signatureKey = configuration.get("patientKey");
    String patientId = configuration.get("patientId");

    JSONObject request = new JSONObject();
    JSONObject messageEnvelope = buildRequestEnvelope(configuration);

    JSONObject saveRecordingRequest = new JSONObject();
    saveRecordingRequest.put("r", "saveRecording");
    saveRecordingRequest.put("form", saveRecordingData.getJSONObject("form"));
    saveRecordingRequest.put("rec", saveRecordingData.getJSONObject("rec"));

    JSONArray requests = new JSONArray();
    requests.put(saveRecordingRequest);

    request.put("m", messageEnvelope);
    request.put("req", requests);

    // The body is turned into text once here, and that same text is both sent and signed, so it is
    // stored in the package as a string rather than as a nested object.
    String bodyString = request.toString();

    String urlPath = configuration.get("urlPath");
    String authHeader = calculateAuthHeader(bodyString, signatureKey, patientId, configuration);

    JSONObject fullRequest = new JSONObject();
    fullRequest.put("body", bodyString);
    fullRequest.put("url", urlPath);
    fullRequest.put("authHeader", authHeader);

    return fullRequest.toString();
  }

  /**
   * Expects the shape returned after recording uploads,
   * {"recordingResults":[{"id":..,"name":..,"ftstarted":..}]}, and copies only id and ftstarted
   * into one completeFileTransfer entry per result. An empty array gives a body with an empty req
   * list. A result without id or ftstarted throws JSONException.
   */
  public static JSONObject buildFileTransferCompleteRequest(
          String recordingResultsJsonString,
          Map<String, String> configuration) throws NoSuchAlgorithmException, InvalidKeyException, JSONException {
    String signatureKey = configuration.get("patientKey");
    String patientId = configuration.get("patientId");

    JSONObject request = new JSONObject();
    JSONObject messageEnvelope = buildRequestEnvelope(configuration);

    JSONArray requests = new JSONArray();

    JSONObject recordingResults = new JSONObject(recordingResultsJsonString);
    JSONArray recordings = recordingResults.getJSONArray("recordingResults");

    for (int i = 0; i < recordings.length(); i++) {
      JSONObject recording = recordings.getJSONObject(i);
      String recordingId = recording.getString("id");
      String ftStarted = recording.getString("ftstarted");

      JSONObject completeFileTransferRequest = new JSONObject();
      completeFileTransferRequest.put("r", "completeFileTransfer");

      JSONObject rec = new JSONObject();
      rec.put("id", recordingId);
      rec.put("ftstarted", ftStarted);

      completeFileTransferRequest.put("rec", rec);

      requests.put(completeFileTransferRequest);
    }

    request.put("m", messageEnvelope);
    request.put("req", requests);

    String bodyString = request.toString();

    String urlPath = configuration.get("urlPath");
    String authHeader = calculateAuthHeader(bodyString, signatureKey, patientId, configuration);

    JSONObject fullRequest = new JSONObject();
    fullRequest.put("body", bodyString);
    fullRequest.put("url", urlPath);
    fullRequest.put("authHeader", authHeader);

    return fullRequest;
  }

  /**
   * The usr and uprof fields are added only when their values are non-empty; the other envelope
   * fields are put on every call.
   */
  private static JSONObject buildRequestEnvelope(Map<String, String> configuration) throws JSONException {
    String appVersion = configuration.get("appVersion");
    String deviceType = configuration.get("deviceType");
    String operatingSystemVersion = configuration.get("operatingSystemVersion");
    String trialId = configuration.get("trialId");
    String terminalId = configuration.get("terminalId");
    String userId = configuration.get("userId");
    String userProfileId = configuration.get("userProfileId");
    String patientId = configuration.get("patientId");


    // Format date as ISO 8601
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    String currentDateString = sdf.format(new Date());
    // SimpleDateFormat's Z pattern gives an offset such as +0200, in the default time zone.
    // Cutting off the last two digits and rejoining them with a colon turns ...+0200 into
    // ...+02:00, the ISO 8601 extended offset form.
    currentDateString = currentDateString.substring(0, currentDateString.length() - 2) +
            ":" +
            currentDateString.substring(currentDateString.length() - 2);


    JSONObject messageEnvelope = new JSONObject();
    messageEnvelope.put("v", "1.1");

    JSONObject app = new JSONObject();
    app.put("v", appVersion);

    messageEnvelope.put("app", app);

    JSONObject dev = new JSONObject();
    dev.put("t", deviceType);
    dev.put("osv", operatingSystemVersion);
    dev.put("os", "");

    messageEnvelope.put("dev", dev);

    messageEnvelope.put("trial", trialId);
    messageEnvelope.put("term", terminalId);
    messageEnvelope.put("pat", patientId);

    if (userId != null && !userId.isEmpty())
      messageEnvelope.put("usr", userId);

    if (userProfileId != null && !userProfileId.isEmpty())
      messageEnvelope.put("uprof", userProfileId);

    messageEnvelope.put("dt", currentDateString);

    return messageEnvelope;
  }

  /**
   * Builds a parameter list, signs the body text followed directly by that list, and returns the
   * scheme token, the list and the signature as one header value. Without a user profile id the
   * list has version 1.0, keytype user and keyid patientId. With a profile id it has 1.1, uprof
   * and the profile id. The timestamp is the current epoch milliseconds, taken here, separately
   * from the envelope's dt.
   */
  public static String calculateAuthHeader(
          String requestJsonString,
          String patientKey,
          String patientId,
          Map<String, String> configuration) throws NoSuchAlgorithmException, InvalidKeyException {
    long timestamp = System.currentTimeMillis();
    String authVersion = "1.0";
    String authKeyId = patientId;
    String authKeyType = "user";

    String userProfileId = configuration.get("userProfileId");

    if (userProfileId != null && !userProfileId.isEmpty()) {
      authVersion = "1.1";
      authKeyId = userProfileId;
      authKeyType = "uprof";
    }

    String authString = String.format(
            "tmauth_version=\"%s\", " +
                    "tmauth_keytype=\"%s\", " +
                    "tmauth_keyid=\"%s\", " +
                    "tmauth_signature_method=\"HMAC-SHA256\", " +
                    "tmauth_timestamp=\"%d\"",
            authVersion,
            authKeyType,
            authKeyId,
            timestamp);

    // The signed text is the body immediately followed by the parameter list, so any change to the
    // order, quoting or spacing of either part gives a different signature.
    String signatureString = requestJsonString + authString;

    // patientKey stays the HMAC key even when the key id names a user profile.
    String signature = HmacHelper.HMAC_SHA256(signatureString, patientKey);

    return String.format(
            "TrialMaxAppAuth %s, " +
                    "tmauth_signature=\"%s\"",
            authString,
            signature);
  }
}
