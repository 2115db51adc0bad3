/*
 * Launches the video activity for a result and provides helpers for both sides of that exchange:
 * reading a start configuration from an incoming intent, turning the returned intent back into a
 * TelehealthResult, and mapping exit codes to error strings. Info and error messages go both to
 * the Android log and to the single TelehealthResult held by this object, so every caller in the
 * process appends to the same log list.
 */
package com.zalnofen.video_call.integration

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log

import com.zalnofen.video_call.integration.model.TelehealthError
import com.zalnofen.video_call.integration.model.TelehealthExitCodes
import com.zalnofen.video_call.integration.model.TelehealthResult
import com.zalnofen.video_call.integration.model.TelehealthStartConfiguration
import com.zalnofen.video_call.ui.TelehealthVideoActivity

private const val REQUEST_CODE = 1202
const val RESULT_BUNDLE_FIELD = "RESULT_EXTRA_FIELD"
private const val START_CONFIGURATION_BUNDLE_FIELD = "START_CONFIGURATION_BUNDLE_FIELD"

object TelehealthIntegrator {

    val result = TelehealthResult()

    @JvmStatic
    @Throws(ActivityNotFoundException::class)
    fun startVideoActivityForResult(activity: Activity) {
        val newIntent = Intent(activity, TelehealthVideoActivity::class.java)
        // The fixed request code is what the launching activity's onActivityResult receives for
        // this launch.
        activity.startActivityForResult(newIntent, REQUEST_CODE)
    }

    @JvmStatic
    fun parseTelehealthStartConfiguration(intent: Intent): TelehealthStartConfiguration? {

        // Returns null when the extra is absent, so callers must handle a missing configuration.
        if (intent.hasExtra(START_CONFIGURATION_BUNDLE_FIELD))
            return intent.getParcelableExtra(START_CONFIGURATION_BUNDLE_FIELD)

         return null
    }

    fun appendInfoLog(tag: String, message: String) {
        Log.i(tag, message)
        result.addInfoLog(tag, message)
    }

    fun appendErrorLog(tag: String, message: String?) {
        // A null message is dropped entirely: nothing is written to the Android log and no entry
        // is added.
        message?.let {
            Log.e(tag, it)
            result.addErrorLog(tag, it)
        }
    }

    @JvmStatic
    fun mapResultCode(result: Int): String {
        // An unrecognised code, for example 12345, falls through to ERROR_GENERAL, and a normal
        // quit (0) yields "OK".
        return when (result) {
            TelehealthExitCodes.TELEHEALTH_QUIT_INACTIVE -> TelehealthError.ERROR_SINGLE_PARTICIPANT
            TelehealthExitCodes.TELEHEALTH_QUIT_ROOM_SERVER_ERROR -> TelehealthError.ERROR_ROOM_SERVER
            TelehealthExitCodes.TELEHEALTH_QUIT_NORMAL -> TelehealthError.OK
            TelehealthExitCodes.TELEHEALTH_QUIT_WIFI -> TelehealthError.ERROR_NO_NETWORK
            else -> TelehealthError.ERROR_GENERAL
        }
    }

    @JvmStatic
    fun parseActivityResult(data: Intent): TelehealthResult? {
        // Returns null when the returned intent carries no TelehealthResult under
        // RESULT_BUNDLE_FIELD.
        return data.getParcelableExtra(RESULT_BUNDLE_FIELD)
    }

}
