/*
 * Backs TelehealthPersistence with the app's default SharedPreferences and reads each setting
 * again on every property access, so a value written elsewhere shows up on the next read. Each
 * property pairs a key with a default from the companion object. The bit rates are stored as
 * strings and parsed to Int, while the two switches are stored as booleans.
 */
package com.zalnofen.video_call.video.persistence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class TelehealthSharedPrefPersistence(context: Context) : TelehealthPersistence {

    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        const val PREF_SENDER_MAX_VIDEO_BITRATE = "sender_max_video_bitrate"
        const val PREF_SENDER_MAX_VIDEO_BITRATE_DEFAULT = "0"

        const val PREF_SENDER_MAX_AUDIO_BITRATE = "sender_max_audio_bitrate"
        const val PREF_SENDER_MAX_AUDIO_BITRATE_DEFAULT = "0"

        const val PREF_AUDIO_CODEC = "audio_codec"
        const val PREF_AUDIO_CODEC_DEFAULT = "opus"

        const val PREF_VIDEO_CODEC = "video_codec"
        const val PREF_VIDEO_CODEC_DEFAULT = "VP8"

        const val PREF_VP8_SIMULCAST = "vp8_simulcast"
        const val PREF_VP8_SIMULCAST_DEFAULT = false

        const val PREF_ENABLE_AUTOMATIC_SUBSCRIPTION_DEFAULT = true
        const val PREF_ENABLE_AUTOMATIC_SUBSCRIPTION = "enable_automatic_subscription"
    }

    /**
     * getString returns the stored text or "0", and toInt then parses it, so a stored value must
     * be a decimal integer string. The ?: 0 applies only when getString returns null.
     */
    override val maxAudioBitRate: Int
        get() =
            sharedPreferences.getString(
                PREF_SENDER_MAX_AUDIO_BITRATE, PREF_SENDER_MAX_AUDIO_BITRATE_DEFAULT
            )?.toInt() ?: 0

    override val maxVideoBitRate: Int
        get() =
            sharedPreferences.getString(
                PREF_SENDER_MAX_VIDEO_BITRATE,PREF_SENDER_MAX_VIDEO_BITRATE_DEFAULT
            )?.toInt() ?: 0

    /**
     * getString is nullable in its Kotlin signature, so the elvis supplies the default again to
     * keep the property non-null.
     */
    override val audioCodecName: String
        get() = sharedPreferences.getString(
            PREF_AUDIO_CODEC,
            PREF_AUDIO_CODEC_DEFAULT
        ) ?: PREF_AUDIO_CODEC_DEFAULT

    override val videoCodecName: String
        get() = sharedPreferences.getString(
            PREF_VIDEO_CODEC,
            PREF_VIDEO_CODEC_DEFAULT
        ) ?: PREF_VIDEO_CODEC_DEFAULT

    override val isVP8SimulCastEnabled: Boolean
        get() = sharedPreferences.getBoolean(
            PREF_VP8_SIMULCAST,
            PREF_VP8_SIMULCAST_DEFAULT
        )

    override val isAutomatedSubscriptionEnabled: Boolean
        get() = sharedPreferences.getBoolean(
            PREF_ENABLE_AUTOMATIC_SUBSCRIPTION,
            PREF_ENABLE_AUTOMATIC_SUBSCRIPTION_DEFAULT
        )
}
