/*
 * Thin factory over the Twilio LocalVideoTrack and LocalAudioTrack create calls, giving both track
 * managers one place to build tracks. Video tracks always start enabled and take their frames from
 * the capturer's videoCapturer.
 */
package com.zalnofen.video_call.video

import android.content.Context
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.VideoFormat

class TrackCreator {
    fun createVideoTrack(name: String, context: Context, companionCameraCapturer: CompanionCameraCapturer, videoFormat: VideoFormat?): LocalVideoTrack? {
        return LocalVideoTrack.create(context, true, companionCameraCapturer.videoCapturer, videoFormat, name)
    }

    fun createAudioTrack(name: String, context: Context, isEnabledOnCreation: Boolean): LocalAudioTrack? {
        return LocalAudioTrack.create(context, isEnabledOnCreation, name)
    }
}
