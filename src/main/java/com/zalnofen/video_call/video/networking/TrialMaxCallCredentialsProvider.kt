/*
 * Fetches video call credentials from the room server named in the start configuration and reports
 * them to the latest caller. fetchVideoToken records the callback and starts invokeCall only when
 * no request is in flight. invokeCall points the shared APIClient at the configured URL and token
 * and asks for a token. A 200 reply with a non-empty accessId and roomId becomes VideoCallData.
 * Any other outcome becomes a ServiceCallError, which the ErrorManager turns into a retry, an
 * error dialog or an authentication error, based on the running failure count.
 */
package com.zalnofen.video_call.video.networking

import com.zalnofen.video_call.integration.model.TelehealthStartConfiguration
import com.zalnofen.video_call.video.model.VideoCallData
import com.zalnofen.video_call.video.model.VideoTokenResponse
import com.zalnofen.video_call.video.networking.api.APIClient
import com.zalnofen.video_call.video.networking.error_handlers.ErrorHandleState
import com.zalnofen.video_call.video.networking.error_handlers.ErrorManager
import com.zalnofen.video_call.video.networking.error_handlers.Service400ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service401ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service403ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service404ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service405ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service422ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.Service500ErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.ServiceNoNetworkErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.ServiceTimeoutErrorHandler
import com.zalnofen.video_call.video.networking.error_handlers.ServiceUnexpectedErrorHandler

import java.util.concurrent.atomic.AtomicBoolean

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Provides call credentials by requesting a video token from the room server of the start configuration.
 */
class TrialMaxCallCredentialsProvider(private val startConfiguration: TelehealthStartConfiguration?) : CallCredentialsProvider {

    /**
     * Failures since the last success. It is pre-incremented on each failure, so the manager sees
     * 1 on the first failure, and only handleSuccess resets it.
     */
    private var failureCount: Int = 0

    /**
     * Receives every failure together with the failure count and answers with the state that
     * chooses between retrying and reporting.
     */
    private val errorManager: ErrorManager = ErrorManager.Builder()
            .addHandler(Service500ErrorHandler())
            .addHandler(Service401ErrorHandler())
            .addHandler(Service400ErrorHandler())
            .addHandler(Service404ErrorHandler())
            .addHandler(Service403ErrorHandler())
            .addHandler(Service405ErrorHandler())
            .addHandler(Service422ErrorHandler())
            .addHandler(ServiceTimeoutErrorHandler())
            .addHandler(ServiceNoNetworkErrorHandler())
            .addHandler(ServiceUnexpectedErrorHandler())
            .build()

    /**
     * True from the start of a request until its Retrofit callback runs, so concurrent fetches
     * share one request.
     */
    private val isCallInFlight = AtomicBoolean(false)

    /**
     * Holds only the newest callback. A fetch made while a request is running replaces it, so that
     * request's result reaches only the newer caller.
     */
    private var serviceCallback: ServiceCallCallback<VideoCallData>? = null

    override fun fetchVideoToken(callback: ServiceCallCallback<VideoCallData>) {

        serviceCallback = callback

        if (isCallInFlight.compareAndSet(false, true)) {
            invokeCall()
        }
    }

    private fun invokeCall() {
        // Set on every attempt, retries included; with a null start configuration both fields are
        // set to null.
        APIClient.baseURL = startConfiguration?.roomServerUrl
        APIClient.authenticationToken = startConfiguration?.token
        APIClient.getVideoToken(object : Callback<VideoTokenResponse> {
            override fun success(videoTokenResponse: VideoTokenResponse?, response: Response) {

                // Cleared before the result is handled: a retry sets it again for its own call.
                isCallInFlight.set(false)

                if (isCallSuccessful(response.status, videoTokenResponse)) {
                    // The non-null assertions hold because isCallSuccessful has just checked both
                    // fields.
                    handleSuccess(videoTokenResponse?.accessId!!, videoTokenResponse!!.roomId!!)
                } else {
                    // Keeps the HTTP status and the body's error fields; for example, a 200 reply
                    // with an empty roomId yields ServiceCallError(200, error, errorCode).
                    handleCallFailure(ServiceCallError(response.status,
                            videoTokenResponse?.error, videoTokenResponse?.errorCode))
                }
            }

            override fun failure(error: RetrofitError) {

                isCallInFlight.set(false)

                // When there is no response, NETWORK maps to NO_NETWORK (-1) and UNEXPECTED maps
                // to UNEXPECTED (-2). Every other case uses the response status, or 0 when there
                // is no response, with the response reason as the error.
                if (error.response == null && error.kind == RetrofitError.Kind.NETWORK) {
                    handleCallFailure(ServiceCallError(ServiceCallError.NO_NETWORK, "", ""))
                } else if (error.response == null && error.kind == RetrofitError.Kind.UNEXPECTED) {
                    handleCallFailure(ServiceCallError(ServiceCallError.UNEXPECTED, "", ""))
                } else
                    handleCallFailure(ServiceCallError(error.response?.status ?: 0, error.response?.reason, ""))
            }
        })
    }

    /**
     * True only for status 200 with a body whose accessId and roomId are both non-empty; for
     * example, 200 with an accessId of "" gives false.
     */
    private fun isCallSuccessful(status: Int?, videoTokenResponse: VideoTokenResponse?): Boolean {
        if (status != null && status == 200 && videoTokenResponse != null) {
            val accessId = videoTokenResponse.accessId
            if (accessId != null && accessId.isNotEmpty()) {
                val roomId = videoTokenResponse.roomId
                if (roomId != null && roomId.isNotEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    fun handleSuccess(accessToken: String, roomId: String) {
        // Resets the count so that later failures start again from 1.
        failureCount = 0

        serviceCallback?.onSuccess(VideoCallData(accessToken, roomId))
    }

    fun handleCallFailure(error: ServiceCallError) {
        val handleState = errorManager.handleError(error, ++failureCount)

        when (handleState) {
            ErrorHandleState.Retry -> {
                // A retry reuses the stored callback and does not report anything until that
                // attempt completes; it counts as in flight, so no second request starts meanwhile.
                isCallInFlight.set(true)
                invokeCall()
            }
            ErrorHandleState.Error -> {
                announceErrorDialog()
            }
            else -> {
                // Any state other than Retry or Error is reported as an authentication error.
                announceUnAuth()
            }
        }
    }

    private fun announceErrorDialog() {
        serviceCallback?.onError(ErrorType.ErrorTypeDialog)
    }

    private fun announceUnAuth() {
        serviceCallback?.onError(ErrorType.ErrorTypeAuth)
    }
}
