/*
 * Defines the contract for each handler in ErrorManager's chain, plus ServiceCallError predicates
 * that test the status code; a handler answers Ignore for any error it does not claim.
 */
package com.zalnofen.video_call.video.networking.error_handlers

import com.zalnofen.video_call.video.networking.ServiceCallError

interface ServiceErrorHandler {
    fun handleServiceCallError(
        error: ServiceCallError,
        attemptNumber: Int
    ): ErrorHandleState
}

/**
 * Matches every status from 500 upward, so 502 or 503 count too, unlike the other checks, which
 * each test one exact code.
 */
fun ServiceCallError.is500(): Boolean = (status >= 500)

fun ServiceCallError.is401(): Boolean = (status == 401)

fun ServiceCallError.is400(): Boolean = (status == 400)

fun ServiceCallError.is404(): Boolean = (status == 404)

fun ServiceCallError.is403(): Boolean = (status == 403)

fun ServiceCallError.is405(): Boolean = (status == 405)

fun ServiceCallError.is422(): Boolean = (status == 422)

fun ServiceCallError.isTimeout(): Boolean = (status == 408)

fun ServiceCallError.isNoNetwork(): Boolean = (status == ServiceCallError.NO_NETWORK)

fun ServiceCallError.isUnexpected(): Boolean = (status == ServiceCallError.UNEXPECTED)
