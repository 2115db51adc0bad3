/*
 * Declares the Retrofit endpoint that fetches a video token asynchronously and delivers the result
 * through the given callback.
 */
package com.zalnofen.video_call.video.networking.api

import com.zalnofen.video_call.video.model.VideoTokenResponse

import retrofit.Callback
import retrofit.http.GET

internal interface Service {

    //Asynchronous
    @GET("/v1/roomservice/call")
    fun getVideoToken(callback: Callback<VideoTokenResponse>)
}
