/*
 * Turns connectivity broadcasts into a stream of NetworkType values. Each onReceive call
 * classifies the current network and pushes the result into a BehaviorSubject, which
 * observeChanges exposes. Because it is a BehaviorSubject, a new subscriber immediately gets the
 * latest classification.
 */
package com.zalnofen.video_call.video.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class NetworkReceiver(private val connectivityManager: ConnectivityManager) : BroadcastReceiver() {

    private val announceNetworkType = BehaviorSubject.create<NetworkType>()

    fun observeChanges(): Observable<NetworkType> {
        return announceNetworkType.subscribeOn(Schedulers.trampoline())
    }

    fun isAcceptable(): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        // True when the active network is not metered, so the result is acceptable on Wi-Fi or on
        // any unmetered network.
        val mobileDataEnabled = !connectivityManager.isActiveNetworkMetered

        return (activeNetwork != null &&
                activeNetwork.type == ConnectivityManager.TYPE_WIFI) || mobileDataEnabled
    }

    override fun onReceive(context: Context, intent: Intent) {

        var networkType = NetworkType.ACCEPTABLE

        if (!isAcceptable()) {
            // An unacceptable result is split by whether an active network exists at all.
            networkType = if (connectivityManager.activeNetworkInfo == null)
                NetworkType.NONE
            else
                NetworkType.UNACCEPTABLE
        }

        announceNetworkType.onNext(networkType)
    }
}
