/*
 * Classification of the current connection that NetworkReceiver emits on each broadcast.
 */
package com.zalnofen.video_call.video.networking

enum class NetworkType {
    ACCEPTABLE, UNACCEPTABLE, NONE
}
