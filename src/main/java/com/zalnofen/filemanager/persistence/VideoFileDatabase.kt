/*
 * Room database at schema version 1 that exposes one DAO for video_files rows.
 */
package com.zalnofen.filemanager.persistence

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [VideoFileEntity::class], version = 1)
abstract class VideoFileDatabase : RoomDatabase() {
    abstract fun videoFiledao(): VideoFileDao
}
