/*
 * Declares the call-event logging contract. Most methods take no arguments and mark one call
 * lifecycle, media, permission or token event. A few carry data: a session id, a network error,
 * per-call byte counts or a participant identity.
 */
package com.zalnofen.video_call.video.log

import com.zalnofen.video_call.video.networking.ServiceCallError

interface VideoCallLog {
    fun networkError(error: ServiceCallError)
    fun audioCleanup()
    fun videoCleanup()
    /**
     * In VideoCallLogWrapper, a non-empty id set here makes later events also write an extra line
     * tagged with it.
     */
    fun updateSessionId(id: String)
    fun videoCallConnected()
    fun videoCallReconnected()
    fun videoCallConnecting()
    fun videoCallConnectFailure()
    fun videoCallDisconnected()
    fun videoCallParticipantConnected()
    fun videoCallParticipantDisconnected()
    fun videoCallJoined()
    fun videoCallLeft()
    fun videoCallParticipantSubscriptionFailure()
    fun videoCallVideoTokenRequestResult()
    fun videoCallVideoTokenRequest()
    fun videoCallUserMuteVolume()
    fun videoCallUserUnMuteVolume()
    fun videoCallUserVideoOff()
    fun videoCallUserVideoOn()
    fun videoCallDisconnect()
    fun videoCallMakingVideoCall()
    fun videoCallVideoPermissionDenied()
    fun videoCallVideoPermissionAccepted()
    fun videoCallMicrophonePermissionDenied()
    fun videoCallMicrophonePermissionAccepted()
    fun recordCallData(meteredBytesSent: Long, meteredBytesReceived: Long, unMeteredBytesSent: Long, unMeteredBytesReceived: Long)
    /**
     * The identity is nullable here, unlike the reconnect methods below, so a change can be
     * reported with no speaker.
     */
    fun videoCallDominantSpeakerChanged(identity: String?)
    fun videoCallParticipantReconnecting(identity: String)
    fun videoCallParticipantReconnected(identity: String)
}
