/*
 * Treats status 408 as a final Error with no retry, whatever attemptNumber is, and passes every
 * other error on with Ignore.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class ServiceTimeoutErrorHandler : ServiceErrorHandler {
    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.isTimeout()) ErrorHandleState.Error else ErrorHandleState.Ignore
    }
}
