/*
 * Drains the queue of unsent request packages. Each stored package is sent, its response is
 * stored, and its entry is removed from the unsent store only after the reply is accepted. A
 * saveRecording package is followed by uploads of the recording files. Then a completeFileTransfer
 * package is written to both the request store and the unsent store before the saveRecording entry
 * is removed, and it is sent at once; if that send is not accepted, the package stays queued for a
 * later run. The static isProcessing flag, set under syncLock, lets one run proceed at a time
 * across threads.
 */
package com.evvera.backgroundsync;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestProcesser {
  private static final String TAG = "RequestProcesser";
  /**
   * Set under syncLock and cleared in the finally block; it is volatile so that the unlocked first
   * check sees writes made by other threads.
   */
  private static volatile boolean isProcessing = false;
  private static final Object syncLock = new Object();
  private static CustomLog customLog = CustomLog.getInstance();

  /**
   * Returns true only when the unsent store was empty or every entry was sent and accepted.
   * Returns false when another run is active, any entry failed, or a transport, server or signing
   * error stopped the loop. Entries that fail stay in unsentRequestStorage for the next call.
   */
  public static boolean processUnsentRequests(
          Map<String, String> configuration,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage requestStorage,
          KeyValueStorage responseStorage,
          int networkTimeout,
          Set<Integer> retriableHttpResponseCodes,
          File filesDir) {


    // Cheap check without the lock; it is repeated inside the lock because two threads can pass it
    // at the same moment.
    if (isProcessing) {
      customLog.d(TAG, "Request processing already in progress, skipping duplicate execution");
      return false;
    }

    synchronized (syncLock) {
      if (isProcessing) {
        customLog.d(TAG, "Request processing already in progress after lock check");
        return false;
      }

      isProcessing = true;
      customLog.d(TAG, "Starting request processing");
    }

    boolean allRequestsProcessed = false;

    customLog.d(TAG, String.format(
            "In Storage - pending requests: %s, Total requests: %s, Responses: %s",
            unsentRequestStorage.getNumberElements(),
            requestStorage.getNumberElements(),
            responseStorage.getNumberElements()));
    try {
      Map<String, String> unsentRequests = unsentRequestStorage.getAllSorted();

      if (unsentRequests.isEmpty()) {
        allRequestsProcessed = true;
        customLog.d(TAG, "No unsent requests to process");
        // Returning here still runs the finally block, so the flag is cleared.
        return true;
      }

      // One ServerHelper with the given timeout serves every send and upload in this run.
      ServerHelper serverHelper = new ServerHelper(networkTimeout);

      boolean allSentSuccessfully = true;
      for (Map.Entry<String, String> entry : unsentRequests.entrySet()) {
        try {
          customLog.i(TAG, String.format("Processing request, ID: %s.", entry.getKey()));

          boolean success = sendRequest(
                  new JSONObject(entry.getValue()),
                  entry.getKey(),
                  unsentRequestStorage,
                  requestStorage,
                  responseStorage,
                  configuration,
                  serverHelper,
                  retriableHttpResponseCodes,
                  filesDir);
          if (!success) {
            allSentSuccessfully = false;
          }
        } catch (JSONException jsonErr) {
          // A malformed entry or a failed upload only marks the run as incomplete; the loop goes
          // on with the next key and the failed entry stays queued.
          customLog.e(TAG, String.format("Error parsing JSON entry (key: %s) from storage. Skipping entry.", entry.getKey()));
          allSentSuccessfully = false;
        } catch (SendImageException ex) {
          customLog.e(TAG, String.format("Error sending image (key: %s). Skipping entry.", entry.getKey()));
          allSentSuccessfully = false;
        }
      }
      allRequestsProcessed = allSentSuccessfully;
    } catch (IOException | ServerException | InvalidKeyException | NoSuchAlgorithmException err) {
      // These errors end the whole loop, so later entries wait for the next call and
      // allRequestsProcessed stays false. The ServerException thrown for an unsupported request
      // type also lands here.
      customLog.i(TAG, String.format("Sending of request failed. Keeping the request in queue. Error message: %s", err.getMessage()));
    } finally {
      // Cleared on every exit, including the early return and each caught error, so a later call
      // can run again.
      isProcessing = false;
      customLog.d(TAG, "Finished request processing");
    }
    return allRequestsProcessed;
  }

  /**
   * Routes a package by the props parsed from its body. The converter gives an empty list when the
   * body has no saveRecording entry or cannot be parsed, and the package is then sent as it is;
   * otherwise it takes the recording path.
   */
  private static boolean sendRequest(
          JSONObject requestJson,
          String requestEntryKey,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage requestStorage,
          KeyValueStorage responseStorage,
          Map<String, String> configuration,
          ServerHelper serverHelper,
          Set<Integer> retriableHttpResponseCodes,
          File filesDir) throws IOException, SendImageException, ServerException, JSONException, InvalidKeyException, NoSuchAlgorithmException {
    List<RequestProps> requestProps = RequestPropsConverter.getPropsFromRequestEnvelope(requestJson);

    // Bodies without a saveRecording part are sent as they are; only a queued completion request
    // has its response checked for error entries, as on its first send.
    if (requestProps == null || requestProps.size() <= 0) {
      // no recording(s) to be saved
      return doSendRequest(
              requestEntryKey,
              requestJson,
              unsentRequestStorage,
              responseStorage,
              serverHelper,
              retriableHttpResponseCodes,
              requestJson.getString("body").contains("\"r\":\"completeFileTransfer\"")
      );
    }

    // record(s) to be saved
    return doSendRequestAndProcessResponse(
            requestEntryKey,
            requestJson,
            requestProps,
            unsentRequestStorage,
            requestStorage,
            responseStorage,
            configuration,
            serverHelper,
            retriableHttpResponseCodes,
            filesDir);
  }

  /**
   * Throws ServerException when no recording-type props are present; that exception is not caught
   * per entry, so it stops the whole run in processUnsentRequests.
   */
  private static boolean doSendRequestAndProcessResponse(
          String requestEntryKey,
          JSONObject requestJson,
          List<RequestProps> requestProps,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage requestStorage,
          KeyValueStorage responseStorage,
          Map<String, String> configuration,
          ServerHelper serverHelper,
          Set<Integer> retriableHttpResponseCodes,
          File filesDir) throws JSONException, IOException, SendImageException, ServerException, InvalidKeyException, NoSuchAlgorithmException {

    boolean doesContain = RequestPropsHelper.containsRequestType(requestProps, RecordingRequestProps.requestType);

    if (!doesContain) {
      throw new ServerException(String.format("Request type not supported, key %s", requestEntryKey));
    }

    // assume one saveRecording request per body
    return doSendSaveRecordingRequest(
            requestEntryKey,
            requestJson,
            (RecordingRequestProps) RequestPropsHelper.getFirstProps(requestProps, RecordingRequestProps.requestType),
            unsentRequestStorage,
            requestStorage,
            responseStorage,
            configuration,
            serverHelper,
            retriableHttpResponseCodes,
            filesDir);
  }

  /**
   * The package is sent and its recording files are uploaded; only then is a completion package
   * queued, the response stored and the saveRecording entry removed. An upload failure throws
   * before any store is touched, so the saveRecording package is sent again on a later run.
   * Returns the result of sending the completion package, so true means both steps were accepted.
   */
  private static boolean doSendSaveRecordingRequest(
          String requestEntryKey,
          JSONObject requestJson,
          RecordingRequestProps recordingRequestProps,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage requestStorage,
          KeyValueStorage responseStorage,
          Map<String, String> configuration,
          ServerHelper serverHelper,
          Set<Integer> retriableHttpResponseCodes,
          File filesDir) throws JSONException, IOException, SendImageException, ServerException, InvalidKeyException, NoSuchAlgorithmException {

    String serverResponse = serverHelper.sendServerRequest(
            requestJson.getString("body"),
            requestJson.getString("url"),
            requestJson.getString("authHeader"),
            retriableHttpResponseCodes);

    String recordingProcessingResult = processSaveRecordingResponse(
            serverResponse,
            recordingRequestProps,
            serverHelper,
            configuration,
            retriableHttpResponseCodes,
            filesDir);

    boolean allRequestsSent = false;

    // A null result means the reply held no recordingSaved entry.
    if (recordingProcessingResult != null) {
      // Queued before the saveRecording entry is removed, so the completion package is kept even
      // if the immediate send below fails or throws.
      QueuedRequest fileTransferCompleteRequest = queueCompleteFileTransferRequest(
              recordingProcessingResult,
              unsentRequestStorage,
              requestStorage,
              configuration);

      // This response is stored under the saveRecording key; the completion response is stored
      // later under the completion key by doSendRequest.
      String storedResponseEntryId = responseStorage.putStringValue(requestEntryKey, serverResponse);

      customLog.i(TAG, String.format(
              "saveRecording response persisted. ID: %1$s. Length: %2$s. Responses in storage: %3$s.",
              storedResponseEntryId, serverResponse.length(), responseStorage.getNumberElements()));

      unsentRequestStorage.removeEntry(requestEntryKey);

      customLog.i(TAG, String.format(
              "saveRecording request %s removed from unsent request storage.",
              requestEntryKey));

      // Sent at once with error checking on. If it is rejected, it stays queued, and a later run
      // sends it back through doSendRequest with the same check, because of the body marker test
      // in sendRequest.
      allRequestsSent = doSendRequest(
              fileTransferCompleteRequest.requestId,
              fileTransferCompleteRequest.requestJson,
              unsentRequestStorage,
              responseStorage,
              serverHelper,
              retriableHttpResponseCodes,
              true);
    } else {
      customLog.i(TAG, String.format(
              "saveRecording request will be retried later. ID: %1$s. Length: %2$s.",
              requestEntryKey,
              serverResponse.length()));
    }

    return allRequestsSent;
  }

  /**
   * requestStorage generates the key, and the same key indexes the copy in unsentRequestStorage,
   * so the later removal and response storage in doSendRequest use that key too.
   */
  private static QueuedRequest queueCompleteFileTransferRequest(
          String recordingResultsJsonString,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage requestStorage,
          Map<String, String> configuration) throws NoSuchAlgorithmException, InvalidKeyException, JSONException {
    JSONObject completeFileTransferRequest = RequestBuilder.buildFileTransferCompleteRequest(
            recordingResultsJsonString,
            configuration);

    // queue (store) file complete transfer request so it could be retried as often as needed until it succeeds
    String completeFileTransferRequestString = completeFileTransferRequest.toString();
    String queuedRequestKey = requestStorage.putStringValueWithGeneratedKey(completeFileTransferRequestString);
    unsentRequestStorage.putStringValue(queuedRequestKey, completeFileTransferRequestString);

    return new QueuedRequest(queuedRequestKey, completeFileTransferRequest);
  }

  /**
   * With ensureResponseIsCompleteResponse false, any reply that sendServerRequest returns is
   * accepted without parsing. With it true, a reply holding an error entry leaves the package
   * queued and gives false. Only an accepted reply is stored under requestEntryKey and causes the
   * unsent entry to be removed.
   */
  private static boolean doSendRequest(
          String requestEntryKey,
          JSONObject requestJson,
          KeyValueStorage unsentRequestStorage,
          KeyValueStorage responseStorage,
          ServerHelper serverHelper,
          Set<Integer> retriableHttpResponseCodes,
          boolean ensureResponseIsCompleteResponse
  ) throws JSONException, IOException, ServerException {

    boolean result = false;

    String serverResponse = serverHelper.sendServerRequest(
            requestJson.getString("body"),
            requestJson.getString("url"),
            requestJson.getString("authHeader"),
            retriableHttpResponseCodes);

    boolean areResponseValid = true;

    if (ensureResponseIsCompleteResponse) {
      JSONObject completeFileTransferErrorResps = getErrorResps(serverResponse);

      if (completeFileTransferErrorResps != null) {
        customLog.i(TAG, String.format(
                "Request will be retried later. ID: %1$s. Length: %2$s.",
                requestEntryKey,
                serverResponse.length()));

        areResponseValid = false;
      }
    }

    if (areResponseValid) {
      String storedResponseEntryId = responseStorage.putStringValue(requestEntryKey, serverResponse);

      customLog.i(TAG, String.format(
              "Response persisted. ID: %1$s. Length: %2$s. Responses in storage: %3$s.",
              storedResponseEntryId, serverResponse.length(), responseStorage.getNumberElements()));

      unsentRequestStorage.removeEntry(requestEntryKey);

      customLog.i(TAG, String.format(
              "Request %s removed from unsent request storage.",
              requestEntryKey));

      result = true;
    }

    return result;
  }

  /**
   * Handles only dataType recording, built from extraData's data object. Any other value throws
   * InvalidParameterException, which is unchecked and so absent from the throws list.
   */
  public static String buildRequestFromExtraData(
          JSONObject extraData,
          Map<String, String> configuration) throws NoSuchAlgorithmException, InvalidKeyException, JSONException {
    String dataType = extraData.getString("dataType");

    switch (dataType) {
      case "recording": {
        // return full request
        return RequestBuilder.buildSaveRecordingRequest(
                extraData.getJSONObject("data"),
                configuration);
      }
      default: {
        throw new InvalidParameterException(String.format("Invalid data type: %s", dataType));
      }
    }
  }

  /**
   * The reply's data field is itself a JSON string and is parsed a second time. For example,
   * {"data":"{\"resp\":[{\"r\":\"recordingSaved\"},{\"r\":\"error\"}]}"} gives
   * {"recordings":[first entry]}. Returns null for null input or when no entry has r equal to
   * recordingSaved; an entry without r throws JSONException.
   */
  private static JSONObject getRecordingSavedResps(String responseJsonString) throws JSONException {
    if (responseJsonString == null) {
      return null;
    }

    JSONObject serverResponse = new JSONObject(responseJsonString);
    JSONObject result = new JSONObject();

    JSONObject responseData = new JSONObject(serverResponse.getString("data"));
    JSONArray resps = responseData.getJSONArray("resp");

    JSONArray recordings = new JSONArray();

    for (int i = 0; i < resps.length(); i++) {
      JSONObject resp = resps.getJSONObject(i);

      if ("recordingSaved".equals(resp.getString("r"))) {
        recordings.put(resp);
      }
    }

    if (recordings.length() > 0) {
      result.put("recordings", recordings);
    } else {
      return null;
    }

    return result;
  }

  /**
   * Parses the reply the same way as getRecordingSavedResps but keeps entries whose r is error,
   * wrapped under errors. A null result means no error entry, which doSendRequest takes as
   * acceptance.
   */
  private static JSONObject getErrorResps(String responseJsonString) throws JSONException {
    if (responseJsonString == null) {
      return null;
    }

    JSONObject serverResponse = new JSONObject(responseJsonString);
    JSONObject result = new JSONObject();

    JSONObject responseData = new JSONObject(serverResponse.getString("data"));
    JSONArray resps = responseData.getJSONArray("resp");

    JSONArray errors = new JSONArray();

    for (int i = 0; i < resps.length(); i++) {
      JSONObject resp = resps.getJSONObject(i);

      if ("error".equals(resp.getString("r"))) {
        errors.put(resp);
      }
    }

    if (errors.length() > 0) {
      result.put("errors", errors);
    } else {
      return null;
    }

    return result;
  }

  /**
   * Uploads one file per recordingSaved entry and returns
   * {"recordingResults":[{"id","name","ftstarted"}]} as text for buildFileTransferCompleteRequest,
   * or null when nothing was saved. An upload failure propagates and skips the remaining entries.
   */
  private static String processSaveRecordingResponse(
          String responseString,
          RecordingRequestProps recordingRequestProps,
          ServerHelper serverHelper,
          Map<String, String> configuration,
          Set<Integer> retriableHttpResponseCodes,
          File filesDir) throws JSONException, SendImageException, ServerException, IOException {
    String trialId = configuration.get("trialId");
    String recordingUploadUrl = configuration.get("recordingUploadUrl");
    String recordingFilesDir = configuration.get("recordingFilesDir");

    customLog.i(TAG, "Processing recordings.");

    JSONObject recordingSavedResps = getRecordingSavedResps(responseString);

    // A response without any recordingSaved entry gives null: the request stays queued and the run
    // goes on with the next one.
    if (recordingSavedResps == null) {return null;}

    if (recordingSavedResps.has("recordings")) {
      JSONObject recordingResults = new JSONObject();

      JSONArray recordings = recordingSavedResps.getJSONArray("recordings");
      JSONArray recordingResultsArray = new JSONArray();

      for (int i = 0; i < recordings.length(); i++) {
        // Format date as ISO 8601
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateTime = sdf.format(new Date());
        dateTime = dateTime.substring(0, dateTime.length() - 2) +
                ":" +
                dateTime.substring(dateTime.length() - 2);

        JSONObject recording = recordings.getJSONObject(i);

        String recordingId = recording.getString("id");
        String recordingToken = recording.getString("token");
        // The name comes from the request props and not from the response entry, so every entry in
        // this loop uses the same file name.
        String recordingName = recordingRequestProps.name;
        // recordingFilesDir and the name are joined by plain string concatenation, so recs/ with
        // a.wav resolves to filesDir/recs/a.wav.
        File file = new File(filesDir, recordingFilesDir + recordingName);

        // Every occurrence of each placeholder is replaced; for example,
        // .../__TRIAL_ID__/__RECORDING_FILE_NAME__ with trial T1 and name a.wav becomes
        // .../T1/a.wav.
        String url = recordingUploadUrl
                .replace("__TRIAL_ID__", trialId)
                .replace("__RECORDING_FILE_NAME__", recordingName);
        // Each upload is authorized with the per-recording token from its recordingSaved entry,
        // not with the signed header.
        String authorization = "Bearer " + recordingToken;

        serverHelper.sendServerImage(
                file,
                url,
                authorization,
                retriableHttpResponseCodes);

        JSONObject result = new JSONObject();
        result.put("id", recordingId);
        result.put("name", recordingName);
        result.put("ftstarted", dateTime);

        recordingResultsArray.put(result);
      }

      recordingResults.put("recordingResults", recordingResultsArray);
      return recordingResults.toString();
    }

    return null;
  }
}
