/*
 * In-progress download state that tracks bytes downloaded so far against the total size.
 */
package com.zalnofen.filemanager.model

data class DownloadProgressState(
    val filename: String,
    val path: String,
    val totalSize: Long,
    val totalDownloaded: Long): DownloadState()
