/*
 * Rates an error whose status equals ServiceCallError.NO_NETWORK as Error, whatever the attempt
 * number, and answers Ignore otherwise.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

class ServiceNoNetworkErrorHandler: ServiceErrorHandler {
    override fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState {
        return if (error.isNoNetwork()) ErrorHandleState.Error else ErrorHandleState.Ignore
    }
}
