/*
 * Final download state that holds the saved file's name, path and total size.
 */
package com.zalnofen.filemanager.model

data class DownloadComplete(
        val filename: String,
        val path: String,
        val totalSize: Long) : DownloadState()
