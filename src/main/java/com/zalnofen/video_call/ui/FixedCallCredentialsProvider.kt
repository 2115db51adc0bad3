/*
 * Provides call credentials from an access id and room id fixed at construction, with no fetching.
 */
package com.zalnofen.video_call.ui

import com.zalnofen.video_call.video.model.VideoCallData
import com.zalnofen.video_call.video.networking.CallCredentialsProvider
import com.zalnofen.video_call.video.networking.ServiceCallCallback

class FixedCallCredentialsProvider internal constructor(
    private val accessId: String,
    private val roomId: String
) : CallCredentialsProvider {
    override fun fetchVideoToken(callback: ServiceCallCallback<VideoCallData>) {
        // Calls onSuccess at once on the caller's thread with the same values every time; no
        // failure callback is ever made.
        callback.onSuccess(VideoCallData(accessId, roomId))
    }
}
