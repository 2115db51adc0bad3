package com.zalnofen.filemanager.service

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Download network service
 * This class builds a Retrofit2.0 generated Web interface implementation that points to a specific
 * base host location.
 */
class DownloadNetworkService(baseUrl: String, token: String = "") {

    val fileDownloadService: FileDownloadApi
    private val interceptor: HttpLoggingInterceptor

    init {

        // Build a client and add an optional authentication interceptor.
        val okHttpClientBuilder = okhttp3.OkHttpClient().newBuilder()
        // Authorization has to be at request level, see AuthenticationInterceptor
        if (token.isNotEmpty()) {
            // Add access token if have one
            okHttpClientBuilder.addInterceptor(AuthenticationInterceptor(token))
        }

        Log.d("Jordan", "in DownloadNetworkService, base=" + baseUrl)
        // Retrofit rejects a base URL that does not end in '/'. The caller builds one ending in
        // '/'.
        fileDownloadService = retrofit2.Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClientBuilder.build())
            .addConverterFactory(
                retrofit2.converter.gson.GsonConverterFactory.create(
                    com.google.gson.GsonBuilder()
                        .disableHtmlEscaping()
                        .create()
                )
            )
            .build()
            .create(FileDownloadApi::class.java)

        // Build an interceptor for the network logging system.
        interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
    }
}
