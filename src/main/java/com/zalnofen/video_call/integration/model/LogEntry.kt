/*
 * Holds one timestamped log line with an integer severity, so it can travel inside a parcel. The
 * parcel constructor reads fields in the same order that writeToParcel writes them: level, tag,
 * message, timestamp.
 */
package com.zalnofen.video_call.integration.model

import android.os.Parcel
import android.os.Parcelable

/**
 * These are the severity values stored in LogEntry.level.
 */
const val Debug = 0
const val Info = 1
const val Warning = 2
const val Error = 3
const val Trace = 4

class LogEntry(val level: Int, val tag: String?, val message: String, val timestamp: String)
    : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(level)
        out.writeString(tag)
        out.writeString(message)
        out.writeString(timestamp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The tag may be null, but message and timestamp are asserted non-null, so a parcel with a
     * null in either place throws.
     */
    private constructor(parcel: Parcel): this(
        level = parcel.readInt(),
        tag = parcel.readString(),
        message = parcel.readString()!!,
        timestamp = parcel.readString()!!
    )

    companion object {
         @JvmField
        val CREATOR: Parcelable.Creator<LogEntry> =
            object : Parcelable.Creator<LogEntry> {
            override fun createFromParcel(parcel: Parcel) = LogEntry(parcel)
            override fun newArray(size: Int): Array<LogEntry?> = arrayOfNulls(size)
        }
    }
}
