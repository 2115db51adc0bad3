/*
 * Keeps a local store of video files in step with a remote server by queuing requested filenames
 * and downloading them one at a time through DownloadManager. Three collections hold the shared
 * state: the completed set, the ordered filename queue and the per-file details map. In this class
 * they are read and changed only inside blocks on the single-thread dataSafeAccessDispatcher.
 * synchronizeFiles merges database rows and the requested files into the queue, announces the
 * completed files and calls checkForDownloads, which starts the file at the head of the queue. The
 * subscription made in init saves progress to the repository; on completion it moves the file to
 * the completed set, announces it, releases the isDownloading flag and checks for the next file.
 */
package com.zalnofen.filemanager

import android.content.Context
import android.util.Log
import com.zalnofen.filemanager.model.DownloadComplete
import com.zalnofen.filemanager.model.DownloadDetails
import com.zalnofen.filemanager.model.DownloadProgressState
import com.zalnofen.filemanager.model.DownloadState
import com.zalnofen.filemanager.persistence.FileRepository
import com.zalnofen.filemanager.persistence.VideoFileEntity
import com.zalnofen.filemanager.service.DownloadManager
import com.zalnofen.filemanager.service.DownloadNetworkService
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteFileManager(context: Context, localPath: String, remoteUrlBase: String, token: String) {

     /**
      * A BehaviorSubject replays its last list to each new subscriber of availableFiles. It is fed
      * both by getFiles, which filters repository rows, and by announceCompletedFiles, which sends
      * the in-memory completed set.
      */
     private val announceAvailableFiles: Subject<List<VideoFileEntity>> = BehaviorSubject.create()

     internal val fileRepository: FileRepository = FileRepository(context, localPath)
     private val downloadManager: DownloadManager
     /**
      * Set by cancelDownload and cleared at the start of each synchronizeFiles run; while it is
      * true, checkForDownloads starts nothing.
      */
     internal var isCancelled = AtomicBoolean(false)

     private var pluginContext: Context = context

     val availableFiles: Observable<List<VideoFileEntity>> = announceAvailableFiles

    companion object {
        private const val TAG = "RemoteFileManager"
        @JvmField  // Ensures static access in Java
        internal var scope: CoroutineScope = MainScope()

        /**
         * Each constructor sets this to Dispatchers.Default, so getFiles, getFilePath,
         * cancelDownload and downloadFile run there rather than on IO once a manager exists.
         */
        private var dispatcher: CoroutineDispatcher = Dispatchers.IO
    }


    /**
     * Backed by one thread, blocks sent here run one after another in the order they were
     * submitted, which keeps the three collections below consistent without locks.
     */
    internal val dataSafeAccessDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

     internal val completedDownloads: MutableSet<VideoFileEntity>
     /**
      * The queue of filenames to fetch; its first element is the next download and stays in the
      * list until updateDownloadComplete removes it.
      */
     internal val downloadList: MutableList<String>
     /**
      * Every filename added to downloadList also gets an entry here, and entries stay after
      * completion.
      */
     internal val downloadDetails: MutableMap<String, DownloadDetails>
     /**
      * Lets only one download run at a time; checkForDownloads claims it with compareAndSet, and
      * it is released when the queue is empty or a download completes.
      */
     private val isDownloading: AtomicBoolean = AtomicBoolean(false)

     val downloadStatus: Observable<DownloadState>

    init {
        completedDownloads =  mutableSetOf()
        downloadList = mutableListOf()
        downloadDetails = mutableMapOf()

        scope = MainScope()
        dispatcher = Dispatchers.Default

        Log.d("Avery", "in Remote init")

        val downloadNetworkService =
            DownloadNetworkService(remoteUrlBase, token)

        Log.d("Avery", "in Remote context=NOT NULL")

        if (dataSafeAccessDispatcher != null) {
            Log.d("Avery", "in Remote dataSafeAccessDispatcher=NOT NULL")
        } else {
            Log.d("Avery", "in Remote dataSafeAccessDispatcher=NULL")
        }

        downloadManager =
            DownloadManager(downloadNetworkService.fileDownloadService, localPath, context)
        downloadStatus = downloadManager.downloadStatus

        // Progress states are only persisted. For a completion, updateDownloadComplete must
        // release isDownloading before checkForDownloads runs, otherwise the compareAndSet there
        // fails and the next file never starts.
        downloadManager.downloadStatus
            .subscribeOn(Schedulers.io())
            .subscribe { state ->
                if (state is DownloadProgressState) {
                    scope.launch {
                        updateDownloadProgress(state)
                    }
                } else if (state is DownloadComplete) {
                    scope.launch {
                        updateDownloadComplete(state)
                        checkForDownloads() // Check for the next download
                    }
                }
            }

    }

    suspend fun synchronizeFile(details: DownloadDetails) {

        val fileDetailsList = listOf(
            details
        )

        synchronizeFiles(fileDetailsList)
    }

    suspend fun synchronizeFiles(fileDetails: List<DownloadDetails>) {
        // The work is launched in the shared scope, so this function returns before the queue has
        // been updated.
        scope.launch {
            Log.d("Avery", "in Remote synchronizeFiles")
            // Clears an earlier cancellation so this run can start downloads again.
            isCancelled.set(false)

            Log.d("Avery", "in Remote synchronizeFiles A")

            //Load the in progress and completed downloads from the persistence layer
            loadFilesFromDatabase()

            // Each requested file is pushed to the head of the queue, so the last one requested is
            // fetched first: requesting [a, b] with neither queued gives [b, a, …]. Files already
            // completed are not queued again, but their details are still stored, and a queued
            // file is moved to the head with the new details replacing the stored ones.
            withContext(dataSafeAccessDispatcher) {
                Log.d("Avery", "in Remote synchronizeFiles B")

                for (file in fileDetails) {
                    Log.d("Avery", "in Remote synchronizeFiles C file=" + file.filename)
                    if (!downloadList.contains(file.filename)) {
                        if (!completedDownloads.any { it.filename == file.filename }) {
                            Log.d("Avery", "in Remote synchronizeFiles D")
                            // A repository record is created only for files that are neither
                            // queued nor completed.
                            fileRepository.addFile(file.filename)
                            downloadList.add(0, file.filename) // Add to the top of the list
                        }
                    } else {
                        Log.d("Avery", "in Remote synchronizeFiles E")
                        downloadList.remove(file.filename)
                        downloadList.add(0, file.filename) // Move to the top of the list
                    }
                    downloadDetails[file.filename] = file
                }
            }

            // Runs even when the merge added nothing, so listeners always get the current
            // completed set.
            announceCompletedFiles()


            // check for more files to download
            checkForDownloads()
        }
    }

    internal suspend fun loadFilesFromDatabase() {
        Log.d("Avery", "in Remote loadFilesFromDatabase")

        // The repository query runs in the caller's context; only the merge into the collections
        // runs on the data thread.
        val files = fileRepository.getFiles()

        Log.d("Avery", "in Remote loadFilesFromDatabase A")
        withContext(dataSafeAccessDispatcher) {

            for (file in files) {
                Log.d("Avery", "in Remote loadFilesFromDatabase C")

                if (file.downloaded) {
                    Log.d("Avery", "in Remote loadFilesFromDatabase D")
                    completedDownloads.add(file)

                } else if (!downloadList.contains(file.filename)) {
                    Log.d("Avery", "in Remote loadFilesFromDatabase E")
                    // Unfinished files from the database are appended behind anything already
                    // queued; a file already queued keeps its place and details. They keep their
                    // stored byte counts, so a nonzero count takes the resume path in
                    // checkForDownloads.
                    downloadList.add(file.filename)
                    downloadDetails[file.filename] = DownloadDetails(
                        file.filename,
                        "",
                        file.bytesDownloaded,
                        file.bytesTotal
                    )
                }
            }
        }
    }

    internal suspend fun checkForDownloads() {
        Log.d("Avery", "in Remote checkForDownloads A")

        // Cancellation is checked first, so a cancelled manager never claims the flag; the
        // compareAndSet returns early when another download already holds it.
        if (isCancelled.get() || !isDownloading.compareAndSet(false, true)) {
            Log.d("Avery", "in Remote checkForDownloads B")
            return
        }

        Log.d("Avery", "in Remote checkForDownloads C")


        // Initialize a variable to hold the DownloadDetails object or null
        var fileDetails: DownloadDetails? = null


        withContext(dataSafeAccessDispatcher) {
            Log.d("Avery", "in Remote checkForDownloads D")
            if (downloadList.isEmpty()) {
                Log.d("Avery", "in Remote checkForDownloads E")
                isDownloading.set(false)
            } else {
                Log.d("Avery", "in Remote checkForDownloads F")
                // This reads the head without removing it; the details entry exists because every
                // path that adds to downloadList also fills downloadDetails.
                fileDetails = downloadDetails[downloadList.first()]
            }
        }


        // Proceed with the next operation only if fileDetails is not null
        fileDetails?.let {
            Log.d(
                "Avery",
                "in Remote checkForDownloads details=" + it.filename + " bytesDownloaded=" + it.bytesDownloaded + " totalsize=" + it.totalBytes
            )
            // A stored nonzero count, for example 4096 of 10000 bytes loaded from the database,
            // takes the resume path; a count of zero starts a fresh download.
            if (it.bytesDownloaded > 0L) {
                Log.d("Avery", "in Remote checkForDownloads F1")
                continueDownload(it)
            } else {
                Log.d("Avery", "in Remote checkForDownloads G")
                downloadFile(it)
            }
        }
    }

    /**
     * Emits only the repository rows marked downloaded, whereas announceCompletedFiles emits the
     * in-memory set.
     */
    suspend fun getFiles() {
        withContext(dispatcher) {
            val files = fileRepository.getFiles()
            announceAvailableFiles.onNext(files.filter { it.downloaded })
        }
    }

    /**
     * Joins the stored path and filename, so "/data/videos" and "a.mp4" give "/data/videos/a.mp4";
     * a file the repository doesn't know gives an empty string.
     */
    suspend fun getFilePath(filename: String): String {
        var filePath: String = ""

        withContext(dispatcher) {
            val videoFileEntity = fileRepository.getFileDetails(filename)


            if (videoFileEntity != null) {
                filePath = videoFileEntity.path + "/" + videoFileEntity.filename
            }
        }

        return filePath
    }


    /**
     * The flag is set before cancelling, so a completion that follows cannot start the next queued
     * file.
     */
    suspend fun cancelDownload() {
        withContext(dispatcher) {
            isCancelled.set(true)

            downloadManager.cancel()
        }
    }


    /**
     * Only hands the file to DownloadManager; progress and completion come back through the
     * downloadStatus subscription made in init.
     */
    internal suspend fun downloadFile(fileDetails: DownloadDetails) {
        Log.d("Avery", "dowloading file=" + downloadDetails)
        withContext(dispatcher) {
            downloadManager.download(fileDetails)
        }
    }


    private fun continueDownload(fileDetails: DownloadDetails) {
        TODO("Not yet implemented")
    }

    /**
     * The completed entity uses totalSize for both byte fields. Memory is updated first on the
     * data thread, then the repository, then listeners, and the flag is released last.
     */
    internal suspend fun updateDownloadComplete(completeState: DownloadComplete) {

        withContext(dataSafeAccessDispatcher) {

            completedDownloads.add(
                VideoFileEntity(
                    completeState.filename,
                    completeState.path,
                    true,
                    completeState.totalSize,
                    completeState.totalSize
                )
            )

            // Remove the file from the download list
            downloadList.remove(completeState.filename)
        }

        //Update the file in the FileRepository
        fileRepository.updateFile(
            VideoFileEntity(
                completeState.filename,
                completeState.path,
                true,
                completeState.totalSize,
                completeState.totalSize
            )
        )

        Log.d("Avery", "in Remote updateDownloadComplete before announce")
        //Update any listeners with the new file list
        announceCompletedFiles()

        isDownloading.set(false)
    }

    /**
     * Broadcasts and announces the completed files, reading the set on the data thread, where it is
     * changed.
     */
    private suspend fun announceCompletedFiles() {
        withContext(dataSafeAccessDispatcher) {
            broadcastCompletedFiles(completedDownloads)
            announceAvailableFiles.onNext(completedDownloads.toList())
        }
    }

    /**
     * Stores the running byte count with downloaded set to false; the in-memory details map is not
     * changed here.
     */
    internal suspend fun updateDownloadProgress(progressState: DownloadProgressState) {
        fileRepository.updateFile(
            VideoFileEntity(
                progressState.filename,
                progressState.path,
                false, //not completed yet because still downloading
                progressState.totalSize,
                progressState.totalDownloaded
            )
        )
    }

    /**
     * Sends one "complete" broadcast for each file in the set, so every announcement repeats the
     * broadcast for all files completed so far, using the context given to the constructor.
     */
    internal fun broadcastCompletedFiles(completedFiles: Set<VideoFileEntity>) {
        //requires context, so we pass it in constructor
        for (file in completedFiles) {
            Log.d("Avery", "in broadcastCompletedFiles file=" + file.filename)
            downloadManager.broadcastFileStatusUpdate(
                pluginContext,
                "complete",
                file.filename,
                file.path,
                file.bytesDownloaded
            )
        }
    }
}
