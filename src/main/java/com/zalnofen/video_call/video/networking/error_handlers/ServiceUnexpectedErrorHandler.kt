/*
 * Turns an error whose status equals ServiceCallError.UNEXPECTED into Error without retrying;
 * other statuses fall through as Ignore.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class ServiceUnexpectedErrorHandler : ServiceErrorHandler {
    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.isUnexpected()) ErrorHandleState.Error else ErrorHandleState.Ignore
    }
}
