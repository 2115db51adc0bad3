/*
 * Claims only status 403 errors and rates them UnAuth rather than Error; every other status gets
 * Ignore, so ErrorManager moves to the next handler.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class Service403ErrorHandler : ServiceErrorHandler {
    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.is403()){
            ErrorHandleState.UnAuth
        } else {
            ErrorHandleState.Ignore
        }
    }
}
