/*
 * Holds the integer exit codes that mapResultCode translates into TelehealthError strings; zero
 * means a normal quit.
 */
package com.zalnofen.video_call.integration.model

object TelehealthExitCodes {
    const val TELEHEALTH_QUIT_INACTIVE = 49830492
    const val TELEHEALTH_QUIT_ROOM_SERVER_ERROR = 34566778
    const val TELEHEALTH_QUIT_WIFI = 27839384
    const val TELEHEALTH_QUIT_NORMAL = 0

}
