/*
 * Server reply to a video token request; every field may be null.
 */
package com.zalnofen.video_call.video.model

data class VideoTokenResponse(
        val accessId: String?, val roomId: String?,
        val error: String? = "", val errorCode: String? = ""
)
