/*
 * Claims only status 401 errors and rates them Error on any attempt; every other status gets
 * Ignore, so ErrorManager asks the next handler.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class Service401ErrorHandler : ServiceErrorHandler {

    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.is401()){
            ErrorHandleState.Error
        } else {
            ErrorHandleState.Ignore
        }
    }
}
