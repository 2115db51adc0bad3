/*
 * Supplies video-call credentials by overwriting the stored authentication token with values from
 * the start configuration and pushing it into the API client's header. It then requests a video
 * token for the profile and maps the reply to VideoCallData or an auth error. The constructor must
 * run before fetchVideoToken, since it sets the token and client that the fetch uses.
 */
package com.zalnofen.trialGuide;

import android.util.Log;

import com.zalnofen.trialGuide.model.network.VideoTokenResponse;
import com.zalnofen.trialGuide.model.realm.AuthenticationToken;
import com.zalnofen.video_call.integration.model.TelehealthStartConfiguration;
import com.zalnofen.video_call.video.model.VideoCallData;
import com.zalnofen.video_call.video.networking.CallCredentialsProvider;
import com.zalnofen.video_call.video.networking.ErrorType;
import com.zalnofen.video_call.video.networking.ServiceCallCallback;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrialGuideCallCredentialsProvider implements CallCredentialsProvider
{
    AuthenticationToken currentToken;
    TrialGuideAPIClient mTrialGuideAPIClient;

    public TrialGuideCallCredentialsProvider(TelehealthStartConfiguration configuration){

        currentToken = AuthenticationToken.getCurrentToken();

        // The configuration's token becomes the access token, so the header becomes "Basic " plus
        // this string.
        currentToken.setAccessToken(configuration.getToken());
        currentToken.setRefreshToken("REFRESH_TOKEN_PLACEHOLDER");
        // the room server url carries the profile id
        currentToken.setProfileID(Integer.parseInt(configuration.getRoomServerUrl()));

        // expires about five years from now
        Date date = new Date(System.currentTimeMillis() + 157248000000L);
        // 157248000000 ms is 1820 days after the current time.
        currentToken.setExpiresAt(date);

        // The Authorization header is set again from the changed token, also when the client
        // already exists.
        TrialGuideAPIClient.resetAuthToken();
        // Returns the instance that resetAuthToken has just created or updated.
        mTrialGuideAPIClient = TrialGuideAPIClient.getInstance();
    }

    @Override
    public void fetchVideoToken(final ServiceCallCallback<VideoCallData> serviceCallCallback) {

        Callback<VideoTokenResponse> callback = new Callback<VideoTokenResponse>() {
            @Override
            public void success(VideoTokenResponse videoTokenResponse, Response response)
            {
                Log.d("TGDebug", "getVideoToken success, access set="+(videoTokenResponse.getAccessId() != null)+" room="+videoTokenResponse.getRoomId());
                // The access id and room id from the response are passed on unchanged.
                VideoCallData data = new VideoCallData(videoTokenResponse.getAccessId(), videoTokenResponse.getRoomId());
                serviceCallCallback.onSuccess(data);
            }
            @Override
            public void failure(RetrofitError error) {
                Log.d("TGDebug", "getVideoToken failure, type="+error.getKind()+" code="+(error.getResponse() != null ? String.valueOf(error.getResponse().getStatus()) : "none"));
                // Every failure, whether network, conversion or HTTP status, is reported to the
                // caller as an auth error.
                serviceCallCallback.onError(ErrorType.ErrorTypeAuth.INSTANCE);
            }
        };

        // Uses the profile id parsed from the room server URL in the constructor, so that value
        // must be a decimal integer or parseInt throws.
        mTrialGuideAPIClient.getVideoToken( currentToken.getProfileID(), callback);
    }
}
