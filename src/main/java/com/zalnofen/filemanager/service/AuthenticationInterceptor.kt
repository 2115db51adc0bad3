package com.zalnofen.filemanager.service

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp request interceptor.
 *
 * This interceptor intercepts web requests and adds an authorization header containing the supplied
 * token.  The token is sent prefixed with 'Bearer '.
 */
class AuthenticationInterceptor(private val authToken: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        Log.d("Jordan", "in auth")

        val original = chain.request()

        // Request customization: add request headers
        val requestBuilder = original.headers().newBuilder()
            .add("Authorization", "Bearer $authToken")
            .build()

        // Headers.Builder.add appends rather than replaces, so an Authorization header already on
        // the request stays and a second one is sent after it.
        val request = original.newBuilder()
            .headers(requestBuilder)
            .build()
        Log.d("Jordan", "in auth returning")
        return chain.proceed(request)
    }
}
