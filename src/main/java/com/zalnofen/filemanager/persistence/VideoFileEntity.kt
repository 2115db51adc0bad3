package com.zalnofen.filemanager.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Filename is the primary key, so each file has one row.
 */
@Entity(tableName = "video")
data class VideoFileEntity (
    @PrimaryKey
    val filename: String,
    val path: String,
    val downloaded: Boolean,
    @ColumnInfo(name = "bytes_total") val bytesTotal: Long,
    @ColumnInfo(name = "bytes_downloaded") val bytesDownloaded: Long,

)
