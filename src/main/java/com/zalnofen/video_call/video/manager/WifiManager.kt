/*
 * Checks whether the Wi-Fi network is connected and pushes the result into
 * PreconditionsCompleteLiveData. While Wi-Fi is down and the live data has active observers, it
 * reschedules itself one second later, so the live data keeps updating until Wi-Fi connects or the
 * observers leave.
 */
package com.zalnofen.video_call.video.manager

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import com.zalnofen.video_call.ui.PreconditionsCompleteLiveData

internal class WifiManager(
        private val preconditionsCompleteLiveData: PreconditionsCompleteLiveData) {
    fun isWifiOn(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val isWifiOn = networkInfo?.isConnected
        preconditionsCompleteLiveData.setConnected(isWifiOn ?: false)
        // keep polling every second while Wi-Fi is off and someone is observing
        if(isWifiOn != true && preconditionsCompleteLiveData.hasActiveObservers()) {
            // A Handler with no arguments binds to the calling thread's Looper, so the first call
            // needs a thread that has one; retries run on that thread.
            val handler = Handler()
            handler.postDelayed({
                isWifiOn(context)
            },1000)
        }
        // Only the first check's result is returned to the caller; later polls report only through
        // the live data.
        return  isWifiOn ?: false
    }

}
