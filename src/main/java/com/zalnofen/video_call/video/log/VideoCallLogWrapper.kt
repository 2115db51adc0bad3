/*
 * Turns call events into info-log lines passed to TelehealthIntegrator.appendInfoLog, tagged with
 * TelehealthVideoActivity's class name. Each interface method picks a fixed event string and, for
 * a few, fills a key/value map; the private log method builds the text from them. The session id
 * from updateSessionId is the only shared state. While it is null or empty, an event logs just its
 * bare name. Once it is non-empty, each event logs a line with the session id and extras, followed
 * by the bare name.
 */
package com.zalnofen.video_call.video.log

import com.zalnofen.video_call.integration.TelehealthIntegrator
import com.zalnofen.video_call.ui.TelehealthVideoActivity
import com.zalnofen.video_call.video.networking.ServiceCallError

class VideoCallLogWrapper : VideoCallLog {
    /**
     * These values are the literal text written to the log, so renaming a value changes what
     * appears in the log output.
     */
    companion object {
        // logging strings
        private const val VIDEO_CALL_REQUESTING_TOKEN = "RequestingVideoToken"
        private const val VIDEO_CALL_VIDEO_OFF = "UserVideoOff"
        private const val VIDEO_CALL_VIDEO_ON = "UserVideoOn"
        private const val VIDEO_CALL_VOLUME_MUTE = "UserMuteVolume"
        private const val VIDEO_CALL_VOLUME_CLEANUP = "UserVolumeCleanup"
        private const val VIDEO_CALL_VIDEO_CLEANUP = "VideoCleanup"
        private const val VIDEO_CALL_VOLUME_UNMUTE = "UserUnmuteVolume"
        private const val VIDEO_CALL_DISCONNECT = "VideoCallDisconnect"
        private const val VIDEO_CALL_MAKE_CALL = "MakingVideoCall"
        private const val VIDEO_CALL_CONNECTING = "VideoCallConnecting"
        private const val VIDEO_CALL_CONNECTED = "VideoCallConnected"
        private const val VIDEO_CALL_RECONNECTED = "VideoCallReconnected"
        private const val VIDEO_CALL_CONNECT_FAILURE = "VideoCallConnectFailure"
        private const val VIDEO_CALL_DISCONNECTED = "VideoCallDisconnected"
        private const val VIDEO_CALL_PARTICIPANT_CONNECTED = "VideoCallParticipantConnected"
        private const val VIDEO_CALL_PARTICIPANT_DISCONNECTED = "VideoCallParticipantDisconnected"
        /**
         * The constant names differ from the logged text; videoCallJoined and videoCallLeft emit
         * these two.
         */
        private const val VIDEO_CALL_REMOTE_PARTICIPANT_SUBSCRIBED = "VideoCallJoined"
        private const val VIDEO_CALL_REMOTE_PARTICIPANT_UNSUBSCRIBED = "VideoCallLeft"
        private const val VIDEO_CALL_REMOTE_PARTICIPANT_FAILURE = "VideoCallParticipantSubscriptionFailure"
        private const val VIDEO_CALL_TOKEN_REQUEST_RESULTS = "VideoTokenRequestResult"
        private const val VIDEO_CALL_DATA_USAGE = "VideoCallDataUsage"
        private const val VIDEO_CALL_DOMINANT_SPEAKER_CHANGED = "VideoCallDominantSpeakerChanged"
        private const val VIDEO_CALL_PARTICIPANT_RECONNECTING = "VideoCallParticipantReconnecting"
        private const val VIDEO_CALL_PARTICIPANT_RECONNECTED = "VideoCallParticipantReconnected"

        private const val PERMISSION_CAMERA_DENIED = "CameraPermissionDenied"
        private const val PERMISSION_CAMERA_ACCEPTED = "CameraPermissionAccepted"
        private const val PERMISSION_MICROPHONE_DENIED = "MicrophonePermissionDenied"
        private const val PERMISSION_MICROPHONE_ACCEPTED = "MicrophonePermissionAccepted"

        /**
         * This key goes into the map before the extras, so an extra with the same key would
         * replace the session id.
         */
        private const val CALL_SESSION_ID = "callSessionId"
        /**
         * These keys contain spaces and appear verbatim in the "key=value" text.
         */
        private const val METERED_DATA_SENT = "metered data sent"
        private const val METERED_DATA_RECEIVED = "metered data received"
        private const val UN_METERED_DATA_SENT = "unMetered data sent"
        private const val UN_METERED_DATA_RECEIVED = "unMetered data received"
    }

    /**
     * Null until updateSessionId is called; each call replaces it, and nothing in this class
     * clears it.
     */
    private var callSessionId: String? = null

    override fun updateSessionId(id: String) {
        this.callSessionId = id
    }

    /**
     * Always records status; error and errorCode are added only when non-null. For example, status
     * 401 with a null errorCode gives two entries.
     */
    override fun networkError(error: ServiceCallError) {
        val infoMap: HashMap<String, Any> = HashMap()
        infoMap["status"] = error.status
        error.error?.let {
            infoMap["error"] = it
        }
        error.errorCode?.let {
            infoMap["errorCode"] = it
        }
        // This logs under the token-request-result name, the same one
        // videoCallVideoTokenRequestResult uses, so the fields are what set the two apart.
        log(message = VIDEO_CALL_TOKEN_REQUEST_RESULTS, infoMap =  infoMap)
    }

    override fun videoCallConnected() {
        log(VIDEO_CALL_CONNECTED)
    }

    override fun videoCallReconnected() {
        log(VIDEO_CALL_RECONNECTED)
    }

    override fun videoCallConnecting() {
        log(VIDEO_CALL_CONNECTING)
    }

    override fun videoCallConnectFailure() {
        log(VIDEO_CALL_CONNECT_FAILURE)
    }

    override fun videoCallDisconnected() {
        log(VIDEO_CALL_DISCONNECTED)
    }

    override fun videoCallParticipantConnected() {
        log(VIDEO_CALL_PARTICIPANT_CONNECTED)
    }

    override fun videoCallParticipantDisconnected() {
        log(VIDEO_CALL_PARTICIPANT_DISCONNECTED)
    }

    override fun videoCallJoined() {
        log(VIDEO_CALL_REMOTE_PARTICIPANT_SUBSCRIBED)
    }

    override fun videoCallLeft() {
        log(VIDEO_CALL_REMOTE_PARTICIPANT_UNSUBSCRIBED)
    }

    override fun videoCallParticipantSubscriptionFailure() {
        log(VIDEO_CALL_REMOTE_PARTICIPANT_FAILURE)
    }

    override fun videoCallVideoTokenRequestResult() {
        log(VIDEO_CALL_TOKEN_REQUEST_RESULTS)
    }

    override fun videoCallVideoTokenRequest() {
        log(VIDEO_CALL_REQUESTING_TOKEN)
    }

    override fun videoCallUserMuteVolume() {
        log(VIDEO_CALL_VOLUME_MUTE)
    }

    override fun videoCallUserUnMuteVolume() {
        log(VIDEO_CALL_VOLUME_UNMUTE)
    }

    override fun videoCallUserVideoOff() {
        log(VIDEO_CALL_VIDEO_OFF)
    }

    override fun videoCallUserVideoOn() {
        log(VIDEO_CALL_VIDEO_ON)
    }

    override fun videoCallDisconnect() {
        log(VIDEO_CALL_DISCONNECT)
    }

    override fun videoCallMakingVideoCall() {
        log(VIDEO_CALL_MAKE_CALL)
    }

    override fun videoCallVideoPermissionDenied() {
        log(PERMISSION_CAMERA_DENIED)
    }

    override fun videoCallVideoPermissionAccepted() {
        log(PERMISSION_CAMERA_ACCEPTED)
    }

    override fun videoCallMicrophonePermissionDenied() {
        log(PERMISSION_MICROPHONE_DENIED)
    }

    override fun videoCallMicrophonePermissionAccepted() {
        log(PERMISSION_MICROPHONE_ACCEPTED)
    }

    override fun videoCleanup() {
        log(VIDEO_CALL_VIDEO_CLEANUP)
    }

    override fun audioCleanup() {
        log(VIDEO_CALL_VOLUME_CLEANUP)
    }

    /**
     * The four counts are logged as given. They are only visible once a non-empty session id is
     * set, because log drops the map otherwise.
     */
    override fun recordCallData(meteredBytesSent: Long, meteredBytesReceived: Long, unMeteredBytesSent: Long, unMeteredBytesReceived: Long) {
        val infoMap: HashMap<String, Any> = HashMap()
        infoMap[METERED_DATA_SENT] = meteredBytesSent
        infoMap[METERED_DATA_RECEIVED] = meteredBytesReceived
        infoMap[UN_METERED_DATA_SENT] = unMeteredBytesSent
        infoMap[UN_METERED_DATA_RECEIVED] = unMeteredBytesReceived
        log(VIDEO_CALL_DATA_USAGE, infoMap)
    }

    /**
     * A null identity leaves the map empty, so the enriched line then carries only the session id.
     */
    override fun videoCallDominantSpeakerChanged(identity: String?) {
        val infoMap: HashMap<String, Any> = HashMap()
        identity?.let {
            infoMap["identity"] = it
        }
        log(VIDEO_CALL_DOMINANT_SPEAKER_CHANGED, infoMap)
    }

    override fun videoCallParticipantReconnecting(identity: String) {
        val infoMap: HashMap<String, Any> = HashMap()
        infoMap["identity"] = identity
        log(VIDEO_CALL_PARTICIPANT_RECONNECTING, infoMap)
    }

    override fun videoCallParticipantReconnected(identity: String) {
        val infoMap: HashMap<String, Any> = HashMap()
        infoMap["identity"] = identity
        log(VIDEO_CALL_PARTICIPANT_RECONNECTED, infoMap)
    }

    /**
     * With session "s1", message "VideoCallParticipantReconnected" and identity "p2", this writes
     * "VideoCallParticipantReconnected, callSessionId=s1, identity=p2" and then the bare
     * "VideoCallParticipantReconnected".
     */
    private fun log(message: String, infoMap: HashMap<String, Any>? = null) {
        var logMessage = message
        this.callSessionId?.let {
            if (it.isNotEmpty()) {
                val iMap: HashMap<String, Any> = HashMap()
                iMap[CALL_SESSION_ID] = it
                // A null or empty map adds nothing, leaving just the session id.
                if (infoMap?.isNotEmpty() == true) {
                    iMap.putAll(infoMap)
                }
                // HashMap iteration order is unspecified, so the session id is not guaranteed to
                // be the first pair in the text.
                iMap.forEach { t, u ->
                    logMessage += ", $t=$u"
                }
                val name = TelehealthVideoActivity::class.java.name
                TelehealthIntegrator.appendInfoLog(name, logMessage)
            }
        }
        // The bare name is logged on every call. Without a session id this is the only line, and
        // the extras are lost.
        TelehealthIntegrator.appendInfoLog(TelehealthVideoActivity::class.java.name, message)
    }
}
