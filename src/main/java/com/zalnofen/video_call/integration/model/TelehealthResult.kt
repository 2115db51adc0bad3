/*
 * Collects log entries and an optional error string for a video session and carries them back as a
 * Parcelable. Each add method stamps its entry with the current time from formatDateNow. The
 * parcel constructor restores the error first and then the log list, which matches the order used
 * by writeToParcel.
 */
package com.zalnofen.video_call.integration.model

import android.os.Parcel
import android.os.Parcelable

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class TelehealthResult(): Parcelable {

    val logs: MutableList<LogEntry> = ArrayList<LogEntry>()

    var error: String? = null

    /**
     * Success only means that no error string is set; error entries in the logs do not affect it.
     */
    val isSuccess: Boolean
        get() = error == null

    private constructor(parcel: Parcel) : this() {
        error = parcel.readString()
        // readList appends into the list, which is still empty at this point, and uses LogEntry's
        // class loader to recreate the entries.
        parcel.readList(logs, LogEntry::class.java.classLoader)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(error)
        out.writeList(logs)
    }

    fun addInfoLog(tag: String, message: String) {
        logs.add(LogEntry(Info, tag, message, formatDateNow()))
    }

    fun addDebugLog(tag: String, message: String) {
        logs.add(LogEntry(Debug, tag, message, formatDateNow()))
    }

    fun addErrorLog(tag: String, message: String) {
        logs.add(LogEntry(Error, tag, message, formatDateNow()))
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Resets the object so it can be reused, for example the shared instance held by
     * TelehealthIntegrator.
     */
    fun clear() {
        error = null
        logs.clear()
    }

    // A UTC zone suffix is written as a "+00:00" offset
    private fun formatDateNow() =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz").format(Date())
            .replace(" UTC", "+00:00")

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TelehealthResult> = object : Parcelable.Creator<TelehealthResult> {
            override fun createFromParcel(parcel: Parcel): TelehealthResult {
                return TelehealthResult(parcel)
            }

            override fun newArray(size: Int): Array<TelehealthResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
