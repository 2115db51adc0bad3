package com.zalnofen.filemanager.service

import com.zalnofen.filemanager.model.EncodedURL
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Interface for Downloading a File using Retrofit
 *
 */
interface FileDownloadApi {
    /**
     * Request a server to provide an encoded URL for downloading the file that corresponds with
     * @param url
     *
     * URL to get the encoded URL.
     */
    @GET
    fun getEncodedURL(
        @Url url: String
    ) : Call<EncodedURL>


    /**
     * Request to stream a file from a source to the client
     * @param url
     *
     * Encoded URL for downloading the file.
     */
    @GET
    @Streaming
    fun downloadFile(
        @Url url: String // TODO Determine if this the encoded file URL or the non encoded
    ) : Call<ResponseBody>


    /**
     * Requests to continue a previously started download of a file
     * @param url URL of the file to download
     * @param headers Additional request headers to send
     */
    @GET
    @Streaming
    fun continueDownload(
        @Url url: String,
        @HeaderMap headers: Map<String, String>
    ) : Call<ResponseBody>
}
