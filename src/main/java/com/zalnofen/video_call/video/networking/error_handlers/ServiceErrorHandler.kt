package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

interface ServiceErrorHandler {
    /**
     * Return Ignore for unmatched errors so ErrorManager tries the next handler.
     */
    fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState
}
