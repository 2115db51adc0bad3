/*
 * Stores one row per video file, keyed by filename, with a downloaded flag and byte counters; Room
 * stores the flag as 0 or 1.
 */
package com.zalnofen.filemanager.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "video_files")
data class VideoFileEntity (
    @PrimaryKey
    val filename: String,
    val path: String,
    val downloaded: Boolean,
    @ColumnInfo(name = "bytesTotal") val bytesTotal: Long,
    @ColumnInfo(name = "bytesDownloaded") val bytesDownloaded: Long,

)
