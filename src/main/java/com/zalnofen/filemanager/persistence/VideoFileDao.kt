package com.zalnofen.filemanager.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface VideoFileDao {
    /**
     * Default abort conflict strategy, so a duplicate filename throws.
     */
    @Insert
    suspend fun insert(video: VideoFileEntity)

    @Insert
    suspend fun insert(videos: List<VideoFileEntity>)

    @Query("SELECT * FROM video order by filename")
    suspend fun getAll(): List<VideoFileEntity>

    @Delete
    suspend fun delete(video: VideoFileEntity)

    @Query("SELECT * FROM video where filename = :filename")
    suspend fun get(filename: String): VideoFileEntity?

    @Query("SELECT * FROM video where downloaded = 0 order by length(bytes_total), filename")
    suspend fun getFilesForDownload(): List<VideoFileEntity>

    /**
     * Matches the stored row by filename; other columns are overwritten.
     */
    @Update
    suspend fun updateFile(video: VideoFileEntity)

}
