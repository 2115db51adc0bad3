/*
 * Runs a ServiceCallError through a chain of ServiceErrorHandlers, filled by Builder or
 * registerHandler, and returns the first verdict other than Ignore.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

/**
 * the ErrorManager determines the handling for any ServiceCallError based on @see ServiceErrorHandlers.
 */
class ErrorManager {

    private val handlerList: MutableList<ServiceErrorHandler> = mutableListOf()

    class Builder {

        private val manager = ErrorManager()

        fun addHandler(errorHandler: ServiceErrorHandler): Builder {
            manager.registerHandler(errorHandler)
            return this
        }

        // Returns the same instance the Builder has been filling, not a copy.
        fun build(): ErrorManager {
            return manager
        }
    }

    fun handleError(
        error: ServiceCallError,
        failureCount: Int = 0
    ): ErrorHandleState {
        handlerList.forEach { handler ->
            val state = handler.handleServiceCallError(error, failureCount)
            // Order matters: the first handler that does not answer Ignore wins, later handlers
            // are not asked, and with no match the result is Ignore.
            if (state != ErrorHandleState.Ignore) return state
        }
        return ErrorHandleState.Ignore
    }

    fun registerHandler(handler: ServiceErrorHandler) {
        handlerList.add(handler)
    }
}
