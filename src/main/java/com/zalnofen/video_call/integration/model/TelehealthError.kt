/*
 * Holds the string identifiers that mapResultCode returns for each exit code; OK stands for a
 * normal quit.
 */
package com.zalnofen.video_call.integration.model

object TelehealthError {

    const val ERROR_SINGLE_PARTICIPANT = "TelehealthErrorSingleParticipant"
    const val ERROR_ROOM_SERVER = "TelehealthErrorRoomServer"
    const val ERROR_NO_NETWORK = "TelehealthErrorNoNetwork"
    const val ERROR_NO_TOKEN_FETCH = "TelehealthErrorNoTokenFetch"
    const val ERROR_GENERAL = "TelehealthErrorUnknown"
    const val OK = "OK"

}
