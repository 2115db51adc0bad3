/*
 * Outcomes a ServiceErrorHandler can choose; Ignore means the handler declines the error.
 */
package com.zalnofen.video_call.video.networking.error_handlers

enum class ErrorHandleState {
    Retry,
    Ignore,
    Error,
    UnAuth
}
