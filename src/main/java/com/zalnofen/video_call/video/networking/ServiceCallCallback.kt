package com.zalnofen.video_call.video.networking

interface ServiceCallCallback<in I> {

    fun onSuccess(data: I)

    fun onError(errorType: ErrorType)
}
