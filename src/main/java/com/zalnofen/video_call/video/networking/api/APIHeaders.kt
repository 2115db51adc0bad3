/*
 * Adds authValue as the Authorization header to each intercepted request, and adds nothing while
 * authValue is null.
 */
package com.zalnofen.video_call.video.networking.api

import retrofit.RequestInterceptor

internal object APIHeaders : RequestInterceptor {

    var authValue: String? = null

    override fun intercept(request: RequestInterceptor.RequestFacade) {
        authValue?.let { auth -> request.addHeader("Authorization", auth) }
    }
}
