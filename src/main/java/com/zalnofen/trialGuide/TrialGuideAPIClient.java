/*
 * Builds and caches a Retrofit 1 REST service and keeps the current authentication token, copying
 * it into the shared APIHeaders so that requests from the shared service carry it. getInstance
 * creates the singleton and loads the stored token once, while resetAuthToken reloads it on
 * demand. getVideoToken forwards to either an injected or the shared service. Static helpers read
 * a response body into text and build a Basic auth value.
 */
package com.zalnofen.trialGuide;

import android.util.Base64;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalnofen.trialGuide.model.network.VideoTokenResponse;
import com.zalnofen.trialGuide.model.realm.AuthenticationToken;
import com.zalnofen.trialGuide.model.realm.serializer.GSONPostProcessingEnabler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Path;

public class TrialGuideAPIClient
{
    public TrialGuideService service;
    public AuthenticationToken authenticationToken;
    private static TrialGuideService trialGuideService;
    private static TrialGuideAPIClient instance;

    protected TrialGuideAPIClient() {
    }

    /**
     * The stored token is read only when the instance is first created; later token changes need
     * resetAuthToken.
     */
    public static TrialGuideAPIClient getInstance() {
        if (instance == null) {
            instance = new TrialGuideAPIClient();
            AuthenticationToken token = AuthenticationToken.getCurrentToken();
            if (token != null)
                instance.setAuthenticationToken(token);
        }
        return instance;
    }

    /**
     * Unlike getInstance, this reapplies the stored token on every call. If getCurrentToken
     * returns null, the previous token and header stay as they are.
     */
    public static void resetAuthToken() {
        if (instance == null) {
            instance = new TrialGuideAPIClient();
        }
        AuthenticationToken token = AuthenticationToken.getCurrentToken();
        if (token != null)
            instance.setAuthenticationToken(token);
    }

    /**
     * Built once with the APIHeaders singleton; because the interceptor reads its value at request
     * time, header changes take effect without rebuilding, and resetTrialGuideService forces a
     * rebuild on the next call.
     */
    public static TrialGuideService sharedClient()
    {
        Log.d("TGDebug", "in sharedClient");
        if (trialGuideService == null) {
            trialGuideService = getTrialGuideService(APIHeaders.getInstance());
        }
        return trialGuideService;
    }

    private TrialGuideService getService()
    {
        // A non-null public service field overrides the shared client.
        return service != null ? service : sharedClient();
    }

    public interface TrialGuideService {

        /**
         * Retrofit 1 asynchronous style: a void return plus a Callback; for example, profileId 7
         * requests /profiles/7/call relative to the base URL.
         */
        @GET("/profiles/{profileId}/call")
        void getVideoToken(@Path("profileId") int profileId, Callback<VideoTokenResponse> cb);
    }


    public static TrialGuideService getTrialGuideService(APIHeaders headers)
    {
        Gson gson = null;
        try {
            // The exclusion strategy skips nothing, IDENTITY makes JSON keys match Java field
            // names exactly, and the date pattern expects milliseconds and a literal Z.
            gson = new GsonBuilder()
                    .setExclusionStrategies(
                            new ExclusionStrategy() {
                                @Override
                                public boolean shouldSkipField(FieldAttributes f) {
                                    return false;
                                }

                                @Override
                                public boolean shouldSkipClass(Class<?> clazz) {
                                    return false;
                                }
                            }
                    )
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .registerTypeAdapterFactory(new GSONPostProcessingEnabler())
                    .create();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No request logging: headers and bodies carry the Authorization header and access tokens.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(getBaseUrl())
                .setRequestInterceptor(headers)
                .setConverter(new GsonConverter(gson))
                .build();

        Log.d("TGDebug", "in getTrialGuideService baseURL="+getBaseUrl());

        // create returns a proxy that turns each annotated interface call into an HTTP request.
        return restAdapter.create(TrialGuideService.class);
    }

    public static void resetTrialGuideService() {
        trialGuideService = null;
    }

    public boolean isAuthenticated()
    {
        // Both the token object and its access token must be non-null.
        return authenticationToken != null && authenticationToken.getAccessToken() != null;
    }

    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }


    /**
     * The header is "Basic " followed by the stored access token as is, without encoding; a null
     * token leaves the header unchanged.
     */
    private void setAuthenticationToken(AuthenticationToken token) {
        this.authenticationToken = token;
        // store it in the Headers for retrofit
        if (authenticationToken != null)
            APIHeaders.getInstance().setAuthValue("Basic " + authenticationToken.getAccessToken());
    }

    /**
     * Clears both the token and the header, so later requests from the shared service go without
     * Authorization.
     */
    public void logout()
    {
        this.authenticationToken = null;
        Log.d("MainActivityStartD", "setting authtoke=null");
        APIHeaders.getInstance().setAuthValue(null);
    }

    public static String getBaseUrl()
    {
        // The base URL is fixed and is read each time the service is built.
        String urlToBeUsed = "https://api.service.example/maapi/v1/";
        Log.d("settingsApp", "in getbase URL="+urlToBeUsed);

        return urlToBeUsed;
    }

    public void getVideoToken( final int profileId, final Callback<VideoTokenResponse> callback )
    {
        Log.d("TGDebug", "in top getVideoToken profile="+profileId);
        getService().getVideoToken(profileId, callback);
    }

    /**
     * Reads the body line by line and appends the platform line separator after every line,
     * trailing one included, so "a\r\nb" becomes "a", separator, "b", separator.
     */
    public static String getStringFromResponse( Response response ) throws IOException {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getBody().in()));

        StringBuilder sb = new StringBuilder();
        String line;
        String newLine = System.getProperty("line.separator");

        while ((line = buffer.readLine()) != null) {
            sb.append(line);
            sb.append(newLine);
        }
        return sb.toString();
    }

    public static String getB64Auth (String login, String pass) {
        String source = login + ":" + pass;
        // Standard Base64, as Basic auth requires; NO_WRAP keeps the value on one line for the
        // header; for example "a" and "b" give "Basic YTpi".
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }

}
