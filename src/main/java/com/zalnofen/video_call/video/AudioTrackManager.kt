/*
 * Owns the local microphone track for a call. initAudioTrack creates the track once through
 * TrackCreator and caches it, publishTo and unPublish attach or detach that cached track on a
 * participant, and release or destroy free it. After destroy the context is null, so a later
 * initAudioTrack throws on context!!.
 */
package com.zalnofen.video_call.video

import android.content.Context
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant

class AudioTrackManager (context: Context?, private val trackCreator: TrackCreator) {

    companion object {
        private const val MICROPHONE_TRACK_NAME = "microphone"
    }

    var context: Context? = context
        private set

    var audioTrack: LocalAudioTrack? = null

    /**
     * Repeated calls return the same track; a null result from the creator is not cached, so the
     * next call tries again.
     */
    fun initAudioTrack(): LocalAudioTrack? {
        if (this.audioTrack == null) {
            this.audioTrack = trackCreator.createAudioTrack(
                MICROPHONE_TRACK_NAME, this.context!!,
                true
            )
        }
        return this.audioTrack
    }

    fun destroy() {
        this.release()
        this.context = null
    }

    fun release() {
        audioTrack?.release()
        audioTrack = null
    }

    fun publishTo(localParticipant: LocalParticipant?) {
        if (this.audioTrack != null && localParticipant != null) {
            localParticipant.publishTrack(this.audioTrack!!)
        }
    }

    fun unPublish(localParticipant: LocalParticipant?) {
        if (this.audioTrack != null && localParticipant != null) {
            localParticipant.unpublishTrack(this.audioTrack!!)
        }
    }
}
