/*
 * Describes a failed service call; the negative status constants mark failures that had no HTTP
 * response.
 */
package com.zalnofen.video_call.video.networking

data class ServiceCallError(val status: Int, val error: String?, val errorCode: String?) {
    companion object {
        const val NO_NETWORK = -1
        const val UNEXPECTED = -2
    }
}
