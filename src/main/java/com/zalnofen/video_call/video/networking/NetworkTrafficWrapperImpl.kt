/*
 * Implements NetworkTrafficWrapper by returning the platform TrafficStats counters unchanged.
 * These cover mobile interfaces and all interfaces, sent and received, counted since the device
 * booted.
 */
package com.zalnofen.video_call.video.networking

import android.net.TrafficStats

class NetworkTrafficWrapperImpl : NetworkTrafficWrapper {

    override fun getMobileBytesSent(): Long {
        return TrafficStats.getMobileTxBytes()
    }

    override fun getMobileBytesReceived(): Long {
        return TrafficStats.getMobileRxBytes()
    }

    override fun getTotalBytesSent(): Long {
        return TrafficStats.getTotalTxBytes()
    }

    override fun getTotalBytesReceived(): Long {
        return TrafficStats.getTotalRxBytes()
    }
}
