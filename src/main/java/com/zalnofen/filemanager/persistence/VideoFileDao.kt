/*
 * Room data access for the video_files table: Room generates the suspend implementations, and
 * delete and update match rows on the filename primary key.
 */
package com.zalnofen.filemanager.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface VideoFileDao {
    @Insert
    suspend fun insert(video: VideoFileEntity)

    /**
     * Room's default insert conflict strategy aborts, so a filename already in the table makes the
     * call fail.
     */
    @Insert
    suspend fun insert(videos: List<VideoFileEntity>)

    @Query("SELECT * FROM video_files order by filename")
    suspend fun getAll(): List<VideoFileEntity>

    @Delete
    suspend fun delete(video: VideoFileEntity)

    @Query("SELECT * FROM video_files where filename = :filename")
    suspend fun get(filename: String): VideoFileEntity?

    @Query("SELECT * FROM video_files where downloaded = 0 order by length(bytesTotal), filename")
    suspend fun getFilesForDownload(): List<VideoFileEntity>

    @Update
    suspend fun updateFile(video: VideoFileEntity)

}
