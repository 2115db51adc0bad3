/*
 * Manages the local camera track. initVideoTrack builds a 1080p, 30 fps track once from the camera
 * capturer, publishTo and unPublish attach it to a participant, and renderView keeps at most one
 * local sink attached. destroy releases the track and nulls the context and capturer, after which
 * initVideoTrack throws IllegalStateException.
 */
package com.zalnofen.video_call.video

import android.content.Context
import com.zalnofen.video_call.video.persistence.TelehealthPersistence
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.VideoDimensions
import com.twilio.video.VideoFormat
import tvi.webrtc.VideoSink

class VideoTrackManager(context: Context?, companionCameraCapturer: CompanionCameraCapturer?, private val videoTrackCreator:TrackCreator, private val teleHealthPersistence: TelehealthPersistence) {

    companion object {
        private const val CAMERA_TRACK_NAME = "camera"
    }

    var videoTrack: LocalVideoTrack? = null
    var context: Context? = context
        private set
    private var companionCameraCapturer: CompanionCameraCapturer? = companionCameraCapturer

    val cameraCaptureCompat: CompanionCameraCapturer?
        get() = companionCameraCapturer

    private val videoDimensions: VideoDimensions =  VideoDimensions.HD_1080P_VIDEO_DIMENSIONS
    private val videoFps: Int =  30

    private var renderView: VideoSink? = null

    /**
     * A call while a track already exists does nothing; a null return from the creator leaves
     * videoTrack null, so the next call retries.
     */
    fun initVideoTrack() {
        if (videoTrack == null) {
            if (context == null || companionCameraCapturer == null) {
                throw IllegalStateException("We are working with nulled out values in VideoTrackManager")
            }

            val videoFormat = VideoFormat(
                videoDimensions,
                videoFps
            )

            videoTrack = videoTrackCreator.createVideoTrack(
                CAMERA_TRACK_NAME,
                context!!,
                companionCameraCapturer!!,
                videoFormat
            )
        }
    }

    fun destroy() {
        release()
        renderView = null
        companionCameraCapturer = null
        context = null
    }

    /**
     * Unlike destroy, this keeps the context and capturer, so initVideoTrack can build a fresh
     * track afterwards.
     */
    fun release() {
        videoTrack?.release()
        videoTrack = null
    }

    fun publishTo(localParticipant: LocalParticipant?){
        if (videoTrack != null && localParticipant != null) {
            localParticipant.publishTrack(videoTrack!!)
        }
    }

    fun unPublish(localParticipant: LocalParticipant?){
        if (videoTrack != null && localParticipant != null) {
            localParticipant.unpublishTrack(videoTrack!!)
        }
    }

    /**
     * Only detaches the sink from the track; renderView stays stored.
     */
    fun removeSink() {
        if ( renderView != null && videoTrack != null){
            videoTrack?.removeSink(renderView!!)
        }
    }

    /**
     * The previous sink is detached before the new one is stored, so frames reach only the latest
     * view. If no track exists yet, the sink is only remembered, and initVideoTrack does not
     * attach it later.
     */
    fun renderView (videoSink: VideoSink){
        if (renderView != null && videoTrack != null){
            videoTrack?.removeSink(renderView!!)
        }

        renderView = videoSink
        videoTrack?.addSink(videoSink)
    }
}
