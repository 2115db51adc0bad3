package com.zalnofen.video_call.video.networking.api

import android.util.Log
import com.google.gson.Gson
import com.zalnofen.video_call.video.model.VideoTokenResponse
import retrofit.Callback
import retrofit.RestAdapter
import retrofit.converter.GsonConverter

/**
 * The log tag is the fully qualified class name of APIClient.
 */
private val TAG: String = APIClient::class.java.name

/**
 * Client of the room server: baseURL and authenticationToken are set before each call, and the
 * token (the JWT) goes into the Authorization header as a Bearer value.
 */
object APIClient {

    var baseURL: String? = null

    var authenticationToken: String? = null
        set(value) {
            field = value
            APIHeaders.authValue = value?.let { "Bearer $it" }
        }

    fun getVideoToken(callback: Callback<VideoTokenResponse>) {
        Log.d(TAG, "getVideoToken from $baseURL")
        val restAdapter = RestAdapter.Builder()
                .setEndpoint(baseURL)
                .setRequestInterceptor(APIHeaders)
                .setConverter(GsonConverter(Gson()))
                .build()
        restAdapter.create(Service::class.java).getVideoToken(callback)
    }
}
