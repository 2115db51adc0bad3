/*
 * Failed download state that pairs a filename with an integer code and an optional message.
 */
package com.zalnofen.filemanager.model

data class DownloadError(
    val filename: String,
    val code: Int,
    val message: String = ""
) : DownloadState()
