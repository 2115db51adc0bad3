/*
 * Parses the package's body text and collects a RecordingRequestProps for each saveRecording entry
 * in its req array. A missing body or req, or any other JSON error, ends the scan quietly and
 * keeps the props found so far. The result is a list on every path, empty when nothing matched.
 */
package com.evvera.backgroundsync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPropsConverter {
    public static List<RequestProps> getPropsFromRequestEnvelope(JSONObject requestObject) {
        List<RequestProps> result = new ArrayList<>();

        try {
            String bodyString = requestObject.getString("body");
            JSONObject bodyJson = new JSONObject(bodyString);
            JSONArray requests = bodyJson.getJSONArray("req");

            for(int i = 0; i < requests.length(); i++){
                JSONObject request = requests.getJSONObject(i);

                String requestType = resolveRequestType(request);

                // An entry without an r field resolves to null and is skipped.
                if("saveRecording".equals(requestType)) {
                    result.add(getRecordingProps(request));
                }
            }
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * It finds a designated field ("r") in request json.
     *
     * @return Request type or null in case when property not found or JSON exception thrown
     */
    private static String resolveRequestType(JSONObject request) {
        String result = null;

        try {
            result = request.getString("r");
        } catch (JSONException e) {

        }

        return result;
    }

    private static RecordingRequestProps getRecordingProps(JSONObject request) throws JSONException {
        // A saveRecording entry needs rec.name; without it, the JSONException ends the scan in
        // getPropsFromRequestEnvelope.
        String recordingName = request.getJSONObject("rec").getString("name");

        return new RecordingRequestProps(recordingName);
    }
}
