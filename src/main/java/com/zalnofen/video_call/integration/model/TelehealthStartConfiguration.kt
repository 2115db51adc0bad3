/*
 * Carries the token and room server URL needed to start a session. Both strings are written to and
 * read from a parcel in the order token, then URL.
 */
package com.zalnofen.video_call.integration.model

import android.os.Parcel
import android.os.Parcelable

data class TelehealthStartConfiguration(
    val token: String,
    val roomServerUrl: String
): Parcelable {
    override fun describeContents(): Int  = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(token)
        out.writeString(roomServerUrl)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TelehealthStartConfiguration> = Creator()
    }

    class Creator : Parcelable.Creator<TelehealthStartConfiguration> {
        /**
         * Both strings are asserted non-null, so a parcel missing either one throws instead of
         * producing a configuration.
         */
        override fun createFromParcel(parcel: Parcel): TelehealthStartConfiguration = TelehealthStartConfiguration(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<TelehealthStartConfiguration?> {
            return arrayOfNulls(size)
        }

    }
}
