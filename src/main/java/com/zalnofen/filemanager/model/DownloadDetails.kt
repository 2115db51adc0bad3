/*
 * Holds a file's name, URL and byte counters, which default to zero.
 */
package com.zalnofen.filemanager.model

data class DownloadDetails(
    val filename: String,
    val url: String,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L
) {}
