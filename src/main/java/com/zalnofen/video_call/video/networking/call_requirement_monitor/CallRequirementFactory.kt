/*
 * Builds the call requirement monitor for a context, choosing the kind of monitor by the
 * requireWifi flag.
 */
package com.zalnofen.video_call.video.networking.call_requirement_monitor

import android.content.Context
import android.net.ConnectivityManager

import com.zalnofen.video_call.video.networking.NetworkReceiver

import kotlin.jvm.JvmStatic

internal class CallRequirementFactory {

    companion object {

        @JvmStatic
        fun createMonitor(
            context: Context,
            requireWifi: Boolean = false): CallRequirementMonitor {

            // With requireWifi false, the default monitor is returned, which always reports
            // Passing. Otherwise a provisioned monitor watches connectivity through a
            // NetworkReceiver built on the system ConnectivityManager.
            return if (requireWifi) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                ProvisionedDeviceRequirementMonitor(
                    NetworkReceiver(connectivityManager),
                    requireWifi,
                    context)
            } else {
                DefaultDeviceRequirementMonitor()
            }

        }
    }
}
