/*
 * Holds one process-wide Authorization value and adds it as a header to each Retrofit request
 * passed through the interceptor; while the value is null, requests go out without that header.
 */
package com.zalnofen.trialGuide;

import android.util.Log;

import retrofit.RequestInterceptor;

public class APIHeaders implements RequestInterceptor
{
    private static APIHeaders instance;

    protected APIHeaders() {
    }

    public static APIHeaders getInstance() {
        if (instance == null) {
            instance = new APIHeaders();
        }
        return instance;
    }

    private String authValue;

    public void clearAuthValue()
    {
        authValue = null;
    }

    public void setAuthValue(String token) {
        // Logs only whether a token was supplied, never its value.
        Log.d("TGDebug", "in setAith token set=" + (token != null));
        authValue = token;
    }


    @Override
    public void intercept( RequestFacade request )
    {
        if (authValue != null) {
            request.addHeader("Authorization", authValue);
        }
    }

}
