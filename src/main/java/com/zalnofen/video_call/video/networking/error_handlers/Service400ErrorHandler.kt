/*
 * Claims only status 400 errors and rates them Error on any attempt; every other status gets
 * Ignore, so ErrorManager asks the next handler.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class Service400ErrorHandler : ServiceErrorHandler {

    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.is400()){
            ErrorHandleState.Error
        } else {
            ErrorHandleState.Ignore
        }
    }
}
