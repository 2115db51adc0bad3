/*
 * Wraps a Room database of video file rows. New names are stored as not-downloaded rows under one
 * base path. Rows are then read back in full, by name, or as the queue still to download, and are
 * written back through updateFile as their status changes.
 */
package com.zalnofen.filemanager.persistence

import android.content.Context
import android.util.Log
import androidx.room.Room

class FileRepository(context: Context, private val basePath: String = "") {

    private val fileDatabase = Room.databaseBuilder(context, VideoFileDatabase::class.java, "recipe_database").build()

    suspend fun addFile(file: String) {
            addFiles(listOf(file))
    }

    suspend fun addFiles(files: List<String>) {
            val entities = files.map {
                // Each new row starts as not downloaded with zero byte counts and takes the
                // repository's basePath.
                VideoFileEntity(it, basePath, false, 0, 0)
            }
            fileDatabase.videoFiledao().insert(entities)
    }

    suspend fun getFiles(): List<VideoFileEntity> {
        Log.d("FileRepo", "in Remote getFiles A")
        val entities = mutableListOf<VideoFileEntity>()

            val videoFileDao = fileDatabase.videoFiledao()

        entities.addAll(
                videoFileDao.getAll()
            )

        return entities
    }

    suspend fun getFileDetails(filename: String): VideoFileEntity? {
        return fileDatabase.videoFiledao().get(filename)
    }

    suspend fun getFilesForDownload(): List<VideoFileEntity> {
        return fileDatabase.videoFiledao().getFilesForDownload()
    }

    suspend fun updateFile(video: VideoFileEntity?) {
        // A null argument throws at the !! before the database is reached.
        Log.d("FileRepo", "in updateFile, name=${video!!.filename} done=${video.downloaded}")
        return fileDatabase.videoFiledao().updateFile(video)
    }
}
