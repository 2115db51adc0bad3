package com.zalnofen.video_call.ui

import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * A [LiveData] implementation that accepts precondition [Boolean] values and enforces that
 * all preconditions are true before setting the underlying data to true.
 *
 * @see .getValue
 * @see LiveData
 */
internal class PreconditionsCompleteLiveData : LiveData<Boolean>() {
    /**
     * Both flags start false, so nothing is emitted until each setter has received true.
     */
    private var isConnected = false
    private var arePermissionsGranted = false

    /**
     * Indicate if the Twilio service has connected and posts the underlying data value if
     * all preconditions are true.
     *
     * @param isConnected True if the Twilio service has connected, otherwise false
     */
    fun setConnected(isConnected: Boolean) {
        this.isConnected = isConnected
        checkIfPreconditionsComplete()
    }

    /**
     * Indicate if permissions have been granted and posts the underlying data value if
     * all preconditions are true.
     *
     * @param arePermissionsGranted True if permissions granted, otherwise false
     */
    fun setPermissionsGranted(arePermissionsGranted: Boolean) {
        this.arePermissionsGranted = arePermissionsGranted
        checkIfPreconditionsComplete()
    }

    /**
     * Checks whether all preconditions are complete and notifies any active observers.
     *
     * @see .postValue
     */
    private fun checkIfPreconditionsComplete() {
        // Only true is ever emitted, so clearing a flag later leaves the last value in place.
        if (isConnected && arePermissionsGranted) {
            // setValue throws off the main thread, so other threads use postValue, which delivers
            // later and coalesces.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                value = true
            } else {
                postValue(true)
            }
        }
    }
}
