/*
 * Read-only media settings for a call: bit rate caps, codec names and two feature switches.
 */
package com.zalnofen.video_call.video.persistence

interface TelehealthPersistence {
    val maxAudioBitRate: Int
    val maxVideoBitRate: Int
    val audioCodecName: String
    val videoCodecName: String
    val isAutomatedSubscriptionEnabled: Boolean
    val isVP8SimulCastEnabled: Boolean
}
