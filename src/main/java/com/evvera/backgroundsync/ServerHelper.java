/*
 * Sends HTTP calls through OkHttp with an Authorization header and turns the reply into a JSON
 * string holding the body under "data" and the status code under "status". A ServerHelper is built
 * with a total timeout in seconds, which is split into connect, read and write limits on a copy of
 * the given client, and is then used for JSON POSTs or image PUTs. Status codes in the caller's
 * retriable set become a ServerException, and I/O failures are logged and rethrown unchanged.
 */
package com.evvera.backgroundsync;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHelper {
    private static final String TAG = "ServerHelper";
    private final CustomLog customLog = CustomLog.getInstance();
    private static final String MEDIATYPE_JSON = "application/json";
    private static final String MEDIATYPE_IMAGE = "image/jpg";
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    private final OkHttpClient okHttpClient;


    /**
     * Splits the timeout 20/40/40, so 60 seconds gives connect 12, read 24 and write 24.
     * newBuilder keeps the given client's other settings and shared pools, and automatic retry is
     * turned off so a failed connection reaches the caller instead of being retried inside OkHttp.
     */
    public ServerHelper(OkHttpClient okHttpClient, int timeout) {
        this.okHttpClient = okHttpClient.newBuilder().
                connectTimeout(Math.round(timeout * 0.2), TimeUnit.SECONDS).
                readTimeout(Math.round(timeout * 0.4),TimeUnit.SECONDS).
                writeTimeout(Math.round(timeout * 0.4),TimeUnit.SECONDS).
                retryOnConnectionFailure(false).
                build();
    }

        /**
         * Starts from a default OkHttpClient with the same timeout split.
         */
        public ServerHelper(int timeout) {
        this(new OkHttpClient(), timeout);
    }

    /**
     * send request using okhttp
     * @return JSON string containing {'data': <servers data response> , status: <http status code>}
     * @throws IOException
     * @throws ServerException
     * @throws JSONException
     */
     String sendServerRequest(String jsonStr, String url, String authHeader, Set<Integer> retriableHTTPStatusCodes) throws IOException, ServerException, JSONException {
        MediaType JSON = MediaType.parse(MEDIATYPE_JSON);

        Request request = new Request.Builder()
                .url(url)
                .header(AUTHORIZATION_HEADER_NAME, authHeader)
                .post(RequestBody.create(JSON, jsonStr))
                .build();

        // try-with-resources closes the response and its body on every path, including when
        // ServerException is thrown.
        try (Response response = okHttpClient.newCall(request).execute()) {
            int httpCode = response.code();
            String responseBody = null;
            if (response.body()!=null) {
                // string() reads the whole body into memory and can be called only once per
                // response.
                responseBody = response.body().string();
            }
            customLog.d(TAG, "HTTP Response status code: " + httpCode + ", body: " +  responseBody);
            // Only codes in the caller's set count as errors here; any other status, 4xx or 5xx
            // included, is returned normally for the caller to inspect.
            if (retriableHTTPStatusCodes.contains(httpCode)) {
                String errMsg = "Server returned retriable error code " + httpCode + ". Request will be retried later";
                customLog.e(TAG, errMsg);
                // ServerException extends Throwable rather than Exception, so it passes the
                // IOException catch below and any catch of Exception.
                throw new ServerException(String.format("Server returned retriable error code %s. Request will be retried later", httpCode));
            } else {
                JSONObject result = new JSONObject();
                // When the body was null, put removes the key, so the result then holds only
                // "status".
                result.put("data",responseBody);
                result.put("status", httpCode);
                return result.toString();
            }
        } catch (IOException e) {
                customLog.e(TAG, "HTTP request failed with exception: " + e.getMessage());
                throw e;
        }
    }

    /**
     * Send image to provided Url using HTTP PUT method.
     * @param imageFile The File object pointing to the file to be send.
     * @param url Url to send file to
     * @param authHeader Authorization header
     * @param retriableHttpResponseCodes Retriable http response codes (results in a retry of sending the request)
     * @return Returns server response.
     * @throws IOException When there is an IO exception when sending the file.
     * @throws SendImageException when the image is not readable or the server response is not successful
     * @throws ServerException when the server returns a retriable response code.
     */
    String sendServerImage(File imageFile, String url, String authHeader, Set<Integer> retriableHttpResponseCodes) throws IOException, SendImageException, ServerException, JSONException {
        MediaType IMAGETYPE = MediaType.parse(MEDIATYPE_IMAGE);

        // A SecurityException from exists() leaves this false, so a path that cannot be checked
        // ends in the same SendImageException as a missing file.
        boolean imageExists = false;
        try {
            imageExists = imageFile.exists();
        } catch (SecurityException ex) {
            customLog.e(TAG, "Image does not exist " + imageFile.getName());
        }

        if (!imageExists) {
            customLog.e(TAG, "Image not readable " + imageFile.getName());
            throw new SendImageException(String.format("Image not readable %s.", imageFile.getName()));
        }

        Request request = new Request.Builder()
                .url(url)
                .header(AUTHORIZATION_HEADER_NAME, authHeader)
                .put(RequestBody.create(IMAGETYPE, imageFile))
                .build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            int statusCode = response.code();
            String responseBody = null;
            if (response.body() != null) {
                responseBody = response.body().string();
            }
            // The body is already copied into responseBody, so closing here loses nothing, and
            // isSuccessful below only checks the status code, which stays available after close.
            response.close();
            customLog.d(TAG, "HTTP Response status code: " + statusCode + ", body: " + responseBody);

            // The retriable check comes first, so a code in the set throws ServerException even
            // inside 200–299; e.g. with the set {202}, a 202 reply throws.
            if (retriableHttpResponseCodes.contains(statusCode)) {
                String errMsg = "Service returned retriable error code " + statusCode + ". Request will be retried later";
                customLog.e(TAG, errMsg);
                throw new ServerException(String.format("Service returned retriable error code %s. Request will be retried later", statusCode));
            }
            else if (!response.isSuccessful()) {
                String errMsg = "Image sending failed with error code " + statusCode + ". Request will be retried later";
                customLog.e(TAG, errMsg);
                throw new SendImageException(String.format("Image sending failed with error code %s. Request will be retried later", statusCode));
            }
            else { //success
                JSONObject result = new JSONObject();
                result.put("data", responseBody);
                result.put("status", statusCode);
                return result.toString();
            }
        } catch (IOException e) {
            customLog.e(TAG, "HTTP request failed with exception: " + e.getMessage());
            throw e;
        }
    }

}
