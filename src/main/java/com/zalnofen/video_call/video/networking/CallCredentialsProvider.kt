package com.zalnofen.video_call.video.networking

import com.zalnofen.video_call.video.model.VideoCallData

/**
 * Interface for providing the telehealth call credentials.
 */
interface CallCredentialsProvider {

    /**
     * Gets the call credentials, including the access token.
     * @param callback When the credentials are available use the callback methods:
     * [ServiceCallCallback.onSuccess] with a [VideoCallData] object; or
     * [ServiceCallCallback.onError] if failed.
     * @see VideoCallData
     */
    fun fetchVideoToken(callback: ServiceCallCallback<VideoCallData>)
}
