/*
 * The two kinds of failure reported to callers: show a dialog, or an authentication failure.
 */
package com.zalnofen.video_call.video.networking

sealed class ErrorType {
    object ErrorTypeDialog : ErrorType()

    object ErrorTypeAuth : ErrorType()
}
