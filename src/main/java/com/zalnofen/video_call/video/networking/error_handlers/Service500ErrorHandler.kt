/*
 * Any status of 500 or above yields Retry while attemptNumber is at most 1 and Error after that,
 * so attempts 0 and 1 retry and attempt 2 fails; other statuses get Ignore.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class Service500ErrorHandler : ServiceErrorHandler {
    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.is500() && attemptNumber > 1){
            ErrorHandleState.Error
        } else if (error.is500()) {
            ErrorHandleState.Retry
        } else {
            ErrorHandleState.Ignore
        }
    }

}
