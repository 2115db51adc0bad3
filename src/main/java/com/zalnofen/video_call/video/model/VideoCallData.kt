/*
 * Holds the access token and room id needed to join a video call.
 */
package com.zalnofen.video_call.video.model

data class VideoCallData(val token: String, val roomId: String)
