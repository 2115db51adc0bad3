package com.zalnofen.video_call.video.networking

/**
 * Object for passing call options including your implementation of [CallCredentialsProvider].
 */
object TelehealthCallOptions {

    /**
     * The object providing the call credentials.
     */
    var callCredentialsProvider: CallCredentialsProvider? = null

    /**
     * Whether Wi-Fi is required for calls.
     */
    var isWifiRequired = false
}
