package com.zalnofen.filemanager.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zalnofen.filemanager.model.DownloadComplete
import com.zalnofen.filemanager.model.DownloadDetails
import com.zalnofen.filemanager.model.DownloadProgressState
import com.zalnofen.filemanager.model.DownloadState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Class for managing file transfers between the remote endpoint and the local device.
 *
 */

class DownloadManager(
    private val fileDownloadService: FileDownloadApi,
    storageDirectory: String,
    passContext: Context
) {
    /**
     * Path to the locations where files will be read (downloaded) or written (uploaded as a file).
     * Any ending '/' characters will be stripped
     */
    private val localStoragePath = storageDirectory.trimEnd{it == '/'}
    private var pluginContext = passContext

    private var call: Call<ResponseBody>? = null


    companion object {
        @JvmStatic
        val FILE_STATUS_FILTER = "com.telvoto.FILE_STATUS"
        @JvmStatic
        val FILE_STATUS_STATUS = "status"
        @JvmStatic
        val FILE_STATUS_FILENAME = "filename"
        @JvmStatic
        val FILE_STATUS_LOCALSTORAGEPATH = "localStoragePath"
        @JvmStatic
        val FILE_STATUS_FILESIZE = "fileSize"

        private val TAG = "DownloadManager"
    }

    // Method to broadcast information on a FILE_STATUS_FILTER Intent with location and status update for a file
    fun broadcastFileStatusUpdate(context: Context, status: String, filename: String, localStoragePath: String, fileSize: Long): Unit {

        Log.d(
            "Jordan",
            "in broadcastFileStatusUpdate status=" + status
                    + " filename=" + filename
                    + " localStoragePath=" + localStoragePath
                    + " fileSize=" + fileSize
        )


        val intent = Intent()
        intent.action = FILE_STATUS_FILTER
        intent.putExtra(FILE_STATUS_STATUS, status)
        intent.putExtra(FILE_STATUS_FILENAME, filename)
        intent.putExtra(FILE_STATUS_LOCALSTORAGEPATH, localStoragePath)
        intent.putExtra(FILE_STATUS_FILESIZE, fileSize)

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    // Observable Subject that is used to publish download progress to an observer
    private val announceDownloadStatus = PublishSubject.create<DownloadState>()
    // Observable for informing subscribers on download status
    val downloadStatus: Observable<DownloadState> = announceDownloadStatus

    // Downloads a file.  While a download call is still held by this instance, further download
    // requests will throw an IllegalStateException
    fun download(downloadDetails: DownloadDetails): Boolean  {
        Log.d("Jordan", "in download dowloading file=" + downloadDetails)


        // A non-null call marks a download as busy. It is cleared once the download ends, however
        // it ends.
        return if (call != null) {
            throw IllegalStateException("File download currently in progress.")
        } else if (downloadDetails.bytesDownloaded == 0L) {
            Log.d("Jordan", "in download new download")

            // New download
            downloadEntireFile(downloadDetails)
        } else {
            Log.d("Jordan", "in download continue download bytes=" + downloadDetails.bytesDownloaded)

            // Resume download from the first missing byte
            continueDownloadFile(downloadDetails)
        }
    }

    fun cancel() {
        // Does nothing when no call is held.
        call?.cancel()
    }

    private fun continueDownloadFile(downloadDetails: DownloadDetails): Boolean {
        // TODO Add Continue Downloading a File Implementation
        val headers = mutableMapOf<String, String>("Range" to "bytes=${downloadDetails.bytesDownloaded}-${downloadDetails.totalBytes}")
        call = fileDownloadService.downloadFile(downloadDetails.url)

        return false
    }

    private fun downloadEntireFile(downloadDetails: DownloadDetails): Boolean {
        // Downloading a file requires first contacting the endpoint to get an encoded URL, and then blindly
        // downloading the file from that encoded URL.
        Log.d("Jordan", "URL=" + downloadDetails.url)



        val encodeURLFromServer = getEncodedURLFromServer(downloadDetails.url)
        Log.d("Jordan", "encodeURLFromServer=" + encodeURLFromServer)


        // When no encoded URL comes back, this returns false without requesting the file.
        return encodeURLFromServer?.let {
            downloadEntireFileFromEncodedURL(DownloadDetails(downloadDetails.filename, it))
        } ?: false
    }

    /**
     * Contacts the server and requests an encoded URL to allow for the retrieval
     * of the file to be downloaded.
     */
    private fun getEncodedURLFromServer(intermediateURL: String): String? {



        Log.e("Jordan", "in getEncodedURLFromServer url=" + intermediateURL)



        if (null != fileDownloadService) {


            Log.e("Jordan", "in getEncodedURLFromServer fileDownloadService=" + fileDownloadService)




            // Request an encoded URL that can be used to read the file.
            fileDownloadService.getEncodedURL(intermediateURL)?.let { call ->
                // Found an encoded URL prepare file; a server that cannot be reached gives null.
                val response = try { call.execute() } catch (e: IOException) {
                    Log.e(TAG, e.message, e)
                    return null
                }
                // An error status has no body, which gives null.
                return response.body()?.downloadUrl.also {
                    Log.d("Jordan", "in getEncodedURLFromServer encodedURL=" + it)


                }
            }
        }
        return null
    }

    /**
     * Downloads an entire file using a fully encoded URL to access the file.  This is a pass
     * through and will only fail if it encounters any unexpected networking errors to the remote host.
     * The file is directly streamed to the target location as the data is received.
     */
    private fun downloadEntireFileFromEncodedURL(downloadDetails: DownloadDetails): Boolean {
        // Generate a new service to get the file

        // The Retrofit2.0 base URL is built from the host of the encoded URL, and the full encoded
        // URL is then passed as the @Url in the service's get call
        val hostname = URI(downloadDetails.url).host?.let {
            (if (it.startsWith("www.")) {
                it.substring(4)
            } else {
                it
            }).let {
                "https://" + it + "/"
            }
        }

        Log.d("Jordan", "in downloadEntireFileFromEncodedURL hostname=" + hostname)

        // A URL without a host leaves hostname null, so this throws. Retrofit uses the absolute
        // @Url as given and ignores this base for the request path.
        val downloadService = DownloadNetworkService(baseUrl = hostname!!)

        Log.d("Jordan", "in downloadEntireFileFromEncodedURL=" + downloadDetails)




        // Storing the call before execute lets cancel() reach it while execute blocks.
        val localCall = downloadService.fileDownloadService.downloadFile(downloadDetails.url).also {
            call = it
        }

        Log.d("Jordan", "in downloadEntireFileFromEncodedURL before execute")

        // execute blocks the calling thread, so download must not run on Android's main thread. A
        // host that cannot be reached fails the download.
        val response = try { localCall.execute() } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            call = null
            return false
        }

        Log.d("Jordan", "in downloadEntireFileFromEncodedURL after execute")





        var result = false
        val body: ResponseBody? = response.body()



        if (response.isSuccessful && body != null) {
            // Good response and valid body, process
            result = streamToFile(downloadDetails.filename, body)
        } else {
            Log.d(TAG, "server contact failed")
        }
        // The body is closed on success and on failure so the connection is released, and the
        // call is cleared so a later download can start.
        body?.close()
        call = null




        return result
    }

    /**
     * Missing ancestors are inserted at the front, so they are created outermost first. For
     * base/a/b/f where only base exists, this makes base/a, then base/a/b.
     */
    private fun buildDirectories(localFile: File) {
        // Buld all missing directories in the path to the local file's parent diretory
        val directoryList = mutableListOf<File>()
        var parentFile = localFile.parentFile
        while (null != parentFile && !parentFile.exists()) {
            directoryList.add(0, parentFile)
            parentFile = parentFile.parentFile
        }

        for (i in 0 until directoryList.size) {
            if (!directoryList[i].mkdir()) {
                throw IOException("Unable to mkdir for ${directoryList[i].path}")
            }
        }

    }

    /**
     * Canonical paths resolve ".." and links. A filename like "../x" ends up outside the base and
     * fails. The base directory itself also fails, because only strict ancestors are compared.
     */
    private fun isInsideStorage(file: File): Boolean {
        val base = File("$localStoragePath${File.separator}").canonicalFile
        var parent = file.canonicalFile.parentFile
        while (null != parent) {
            if (parent == base) return true
            parent = parent.parentFile
        }
        return false
    }

    private fun streamToFile(
        filename: String,
        body: ResponseBody
    ): Boolean {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var result = false

        try {
            Log.d(TAG, "Create File Object with $localStoragePath${File.separator}$filename")

            // Create file to download response into
            val file = File("$localStoragePath${File.separator}$filename")

            // This check runs before any directory or file is created, so nothing is made outside
            // storage.
            if (!isInsideStorage(file)) {
                throw IOException("File ${file.path} is outside the storage directory")
            }

            // An existing file is reused. FileOutputStream truncates it, so a repeated download
            // overwrites it.
            if (!file.exists()) {
                file.parentFile?.let { parentFile ->
                    if (!parentFile.exists()) {
                        buildDirectories(file)
                    }
                }
                if (!file.createNewFile()) {
                    throw IOException("Unable to create file ${file.path}")
                }
            }


            try {
                val fileReader = ByteArray(4096)
                var fileSizeDownloaded = 0L
                // contentLength is -1 when the server sends no length, and that value is passed on
                // as the total.
                val fileSize = body.contentLength()


                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)

                while (true) {
                    val read = inputStream.read(fileReader)
                    if (read == -1) break

                    // Stop reading early if call was cancelled
                    if (call?.isCanceled() == true) break



                    // Write 'read' bytes to the output file
                    outputStream.write(fileReader, 0, read)
                    fileSizeDownloaded += read.toLong()

                    // Broadcast progress on download


                        announceDownloadStatus.onNext(DownloadProgressState(filename, localStoragePath, fileSize, fileSizeDownloaded))

                }
                // A cancelled download is not complete: it ends here, unannounced.
                if (call?.isCanceled() == true) throw IOException("Download cancelled")
                outputStream.flush()

                // Clear call since download complete and will need to issue a new call if need to
                // reload
                call = null

                // Declare as successful
                result = true

                // And broadcast completion to any observers
                Log.d("Jordan", "in streamToFile download complete localStorage=" + localStoragePath + " filename=" + filename + " size=" + fileSize)
                // LocalBroadcastManager delivers only to receivers in this process registered for
                // FILE_STATUS_FILTER.
                broadcastFileStatusUpdate(pluginContext, "complete", filename, localStoragePath, fileSize)
                announceDownloadStatus.onNext(DownloadComplete(filename, localStoragePath, fileSize))
            } catch (e: IOException) {
                // The error is only logged. result stays false; the caller clears call.
                Log.e(TAG, e.message, e)
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            result = false
        }

        return result
    }


}
