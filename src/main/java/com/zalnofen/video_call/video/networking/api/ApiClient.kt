package com.zalnofen.video_call.video.networking.api

/**
 * The log tag is the fully qualified class name of APIClient.
 */
private val TAG: String = APIClient::class.java.name
