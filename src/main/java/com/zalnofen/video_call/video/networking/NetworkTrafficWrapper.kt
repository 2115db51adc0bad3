/*
 * Abstracts reading the cumulative byte counters, sent and received, for mobile traffic and for
 * all traffic.
 */
package com.zalnofen.video_call.video.networking

interface NetworkTrafficWrapper {
    fun getMobileBytesSent(): Long

    fun getMobileBytesReceived(): Long

    fun getTotalBytesSent(): Long

    fun getTotalBytesReceived(): Long
}
