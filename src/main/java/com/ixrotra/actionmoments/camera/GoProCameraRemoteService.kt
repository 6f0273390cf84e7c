/*
 * Talks to a GoPro camera over HTTP to list its MP4 recordings, read the duration and a thumbnail
 * of one, and copy one into a local cache for analysis. listVideos fetches the camera's JSON media
 * list, turns each entry into a CameraVideoItem whose download URL sits under the DCIM path, and
 * records the connected Wi-Fi SSID once a listing succeeds. prepareVideoForAnalysis either reuses
 * a cached copy or downloads into a ".partial" file, resuming where it can, then renames that file
 * into place and trims the cache. Connection failures reach callers as
 * CameraRemoteAccessException, and every progress callback runs on the main dispatcher.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.ixrotra.actionmoments.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no connection state between calls: each request opens its own HttpURLConnection and
 * disconnects it when done.
 */
class GoProCameraRemoteService(
    private val context: Context
) {
    val cameraDisplayName = CAMERA_TYPE_DISPLAY_NAME
    /**
     * Written only by listVideos, and only after a listing that returned at least one video.
     */
    private val knowledgeStore = CameraConnectionKnowledgeStore(context)

    /**
     * Any failure of the request is converted by mapConnectionError. Parsing happens outside that
     * runCatching, so a body that is not a JSON object throws JSONException from parseMediaList
     * unmapped.
     */
    suspend fun listVideos(): List<CameraVideoItem> = withContext(Dispatchers.IO) {
        val response = runCatching {
            httpGet(MEDIA_LIST_URL)
        }.getOrElse { error ->
            throw mapConnectionError(error)
        }
        // parseMediaList already drops duplicate URLs and sorts newest first. map keeps that
        // order, and the policy filter only removes items.
        val mediaEntries = parseMediaList(response)
            .map { entry ->
                CameraVideoItem(
                    entry.downloadUrl,
                    entry.displayName,
                    entry.downloadUrl,
                    entry.capturedAtLabel,
                    entry.capturedAtEpochMs,
                    fileSizeBytes = entry.fileSizeBytes
                )
            }
            .filter { CameraAnalysisCachePolicy.shouldKeepCameraVideo(it.durationMs) }
        // An empty result is an error whether the camera listed nothing or the filter removed
        // everything, so a successful return is never an empty list.
        if (mediaEntries.isEmpty()) {
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(
                    R.string.camera_service_no_videos,
                    cameraDisplayName
                )
            )
        }
        // A null SSID means none could be detected, and recording is skipped. The stored address
        // is the media-list URL built from the current base URL property.
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
        if (currentSsid != null) {
            knowledgeStore.recordSuccessfulConnection(
                ssid = currentSsid,
                cameraDisplayName = cameraDisplayName,
                cameraAddress = MEDIA_LIST_URL
            )
        }
        mediaEntries
    }

    /**
     * Reuses the media-list request as a liveness check. The body text is the result, and failures
     * throw the same mapped exceptions as listVideos.
     */
    suspend fun sendHeartbeat() = withContext(Dispatchers.IO) {
        runCatching {
            httpGet(MEDIA_LIST_URL)
        }.getOrElse { error ->
            throw mapConnectionError(error)
        }
    }

    /**
     * readRemoteMetadata catches its own failures, so this returns a copy rather than throwing. On
     * failure the copy takes the default metadata's duration and thumbnail in place of the item's
     * own.
     */
    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem = withContext(Dispatchers.IO) {
        val metadata = readRemoteMetadata(item.downloadUrl)
        item.copy(
            durationMs = metadata.durationMs,
            thumbnailBitmap = metadata.thumbnailBitmap
        )
    }

    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {}
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "analysis-video-cache").apply { mkdirs() }
        val fileName = CameraAnalysisCachePolicy.buildAnalysisCacheFileName(item.displayName)
        val file = File(cacheDir, fileName)
        // The in-progress download uses the cache name plus ".partial", so an unfinished copy
        // never passes the reuse check on the final name.
        val partialFile = File(cacheDir, "$fileName.partial")
        // A size of zero or below from the listing is treated as unknown (null), which leaves
        // progress fractions null until the server reports a length.
        val expectedSizeBytes = item.fileSizeBytes?.takeIf { it > 0L }

        if (file.exists() && CameraAnalysisCachePolicy.isReusableAnalysisCache(expectedSizeBytes, file.length())) {
            CameraAnalysisCachePolicy.touchCacheFile(file)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(fileName)
            )
            // Reports the larger of the file length and the listed size. For example, 900 bytes on
            // disk against 1000 listed gives 1000.
            val sizeBytes = file.length().coerceAtLeast(expectedSizeBytes ?: 0L)
            withContext(Dispatchers.Main) {
                onProgress(RemoteDownloadProgress(fraction = 1f, bytesCopied = sizeBytes, totalBytes = sizeBytes))
            }
            return@withContext AnalysisCacheResult(
                uri = Uri.fromFile(file),
                reusedExisting = true,
                fileSizeBytes = sizeBytes
            )
        }

        // Reserves room for the expected size before downloading and protects both the target and
        // the partial file, so an unfinished partial is not deleted to free space.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedSizeBytes,
            protectedFileNames = setOf(fileName, partialFile.name)
        )

        try {
            // The first report reflects bytes already on disk. For example, a 250-byte partial of
            // a 1000-byte video reports 0.25.
            val existingBytes = if (partialFile.exists()) partialFile.length() else 0L
            withContext(Dispatchers.Main) {
                val progress = expectedSizeBytes?.let { total ->
                    (existingBytes.toFloat() / total).coerceIn(0f, 1f)
                }
                onProgress(RemoteDownloadProgress(progress, existingBytes, expectedSizeBytes))
            }
            downloadFileWithResume(
                urlString = item.downloadUrl,
                file = partialFile,
                totalBytes = expectedSizeBytes,
                onProgress = onProgress
            )
            // An existing final file here failed the reuse check. It is removed so the rename can
            // take its name.
            if (file.exists()) {
                file.delete()
            }
            if (!partialFile.renameTo(file)) {
                throw IOException("failed to publish cache file: ${partialFile.name} -> ${file.name}")
            }
            CameraAnalysisCachePolicy.touchCacheFile(file)
            // Trims again after publishing, now protecting only the finished file, since the
            // partial no longer exists.
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(fileName)
            )
            AnalysisCacheResult(
                uri = Uri.fromFile(file),
                reusedExisting = false,
                fileSizeBytes = file.length().coerceAtLeast(expectedSizeBytes ?: 0L)
            )
        } catch (error: Throwable) {
            // Cancellation is rethrown as is so the coroutine stops normally, and the partial file
            // stays on disk for a later resume. Every other error becomes DOWNLOAD_FAILED with the
            // original as cause.
            if (error is CancellationException) {
                throw error
            }
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(
                    R.string.camera_service_remote_prep_failed,
                    item.displayName
                ),
                cause = error
            )
        }
    }

    /**
     * Expects a "media" array of directory objects, each with a name "d" and a file array "fs"
     * whose entries carry "n", "cre" and "s". Missing or malformed elements are skipped rather
     * than failing the whole list.
     */
    private fun parseMediaList(json: String): List<DirectoryVideoEntry> {
        val root = JSONObject(json)
        val mediaArray = root.optJSONArray("media") ?: return emptyList()
        val result = mutableListOf<DirectoryVideoEntry>()
        for (mediaIndex in 0 until mediaArray.length()) {
            val mediaObject = mediaArray.optJSONObject(mediaIndex) ?: continue
            val directoryName = mediaObject.optString("d").trim()
            if (directoryName.isBlank()) {
                continue
            }
            val filesArray = mediaObject.optJSONArray("fs") ?: continue
            for (fileIndex in 0 until filesArray.length()) {
                val fileObject = filesArray.optJSONObject(fileIndex) ?: continue
                val fileName = fileObject.optString("n").trim()
                if (!isSupportedVideoFile(fileName)) {
                    continue
                }
                // "cre" is reported in seconds
                val capturedAtEpochMs = fileObject.optFlexibleLong("cre")?.times(1000L)
                // Resolves against the DCIM base, which ends in a slash. For example, directory
                // "100GOPRO" and file "GX010001.MP4" give ".../videos/DCIM/100GOPRO/GX010001.MP4".
                val downloadUrl = URL(URL(DCIM_BASE_URL), "$directoryName/$fileName").toString()
                result += DirectoryVideoEntry(
                    displayName = fileName,
                    downloadUrl = downloadUrl,
                    capturedAtLabel = capturedAtEpochMs?.let(::formatCapturedAt),
                    capturedAtEpochMs = capturedAtEpochMs,
                    fileSizeBytes = fileObject.optFlexibleLong("s")
                )
            }
        }
        // distinctBy keeps the first entry for each URL. compareValues ranks null lowest, so with
        // descending order entries with no capture time sort last, and ties in time fall back to
        // the name in descending order.
        return result
            .distinctBy { it.downloadUrl }
            .sortedWith(compareByDescending<DirectoryVideoEntry> { it.capturedAtEpochMs }.thenByDescending { it.displayName })
    }

    /**
     * Compares in upper case with a US locale, so ".mp4" also matches, and excludes names that
     * begin with "LRV" or "GL".
     */
    private fun isSupportedVideoFile(fileName: String): Boolean {
        val upper = fileName.uppercase(Locale.US)
        return upper.endsWith(".MP4") && !upper.startsWith("LRV") && !upper.startsWith("GL")
    }

    /**
     * Uses the device's default locale and time zone: date, full weekday name, then 24-hour time.
     */
    private fun formatCapturedAt(epochMs: Long): String {
        return SimpleDateFormat("yyyy-MM-dd EEEE HH:mm", Locale.getDefault()).format(Date(epochMs))
    }

    /**
     * Accepts a JSON number or a numeric string. A decimal number is truncated by toLong, a string
     * such as "12.5" yields null, and JSON null (JSONObject.NULL) also yields null.
     */
    private fun JSONObject.optFlexibleLong(key: String): Long? {
        val value = opt(key) ?: return null
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Throws IOException on any non-2xx status, carrying part of the error body.
     */
    private fun httpGet(url: String): String {
        return openConnection(url, "GET").useAndRead()
    }

    /**
     * Downloads into file and appends to its existing bytes only when the server honours a Range
     * request. knownTotal is refreshed from the response headers for progress reporting.
     */
    private suspend fun downloadFileWithResume(
        urlString: String,
        file: File,
        totalBytes: Long?,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ) {
        var knownTotal = totalBytes
        var attempt = 0
        while (true) {
            attempt++
            currentCoroutineContext().ensureActive()
            val existingBytes = if (file.exists()) file.length() else 0L
            // Resumes only on the first attempt, only for a non-empty partial, and only when it is
            // shorter than the known total. A 400-byte partial sends "bytes=400-", while a partial
            // already at the total is fetched again from the start.
            val shouldResume = attempt == 1 &&
                existingBytes > 0L &&
                (knownTotal == null || existingBytes < knownTotal!!)
            val connection = openConnection(urlString, "GET")
            if (shouldResume) {
                connection.setRequestProperty("Range", "bytes=$existingBytes-")
            }
            // A normal finish of this block returns from the function, so the loop repeats only
            // through the continue in the 416 branch. The finally block disconnects in every case.
            return try {
                val code = connection.responseCode
                if (shouldResume && code == 416) {
                    // Range rejected: drop the partial file and download from the start
                    connection.disconnect()
                    // With the partial gone and attempt now above 1, the next pass requests the
                    // whole file.
                    file.delete()
                    if (attempt > 2) {
                        throw IOException("HTTP 416 after retry")
                    }
                    continue
                }
                // A 200 answer to a Range request means the server sent the whole file. It is then
                // written from byte 0, overwriting the partial.
                val resumed = shouldResume && code == HttpURLConnection.HTTP_PARTIAL
                if (!resumed && code != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP $code")
                }
                if (resumed) {
                    // Takes the total after the slash, so "bytes 400-999/1000" gives 1000. A "*"
                    // total or a missing header leaves knownTotal unchanged.
                    connection.getHeaderField("Content-Range")
                        ?.substringAfter('/', "")
                        ?.toLongOrNull()
                        ?.let { knownTotal = it }
                } else {
                    connection.contentLengthLong.takeIf { it > 0L }?.let { knownTotal = it }
                }

                val startBytes = if (resumed) existingBytes else 0L
                // FileOutputStream appends only when resumed. Otherwise it truncates the file
                // first.
                connection.inputStream.use { input ->
                    FileOutputStream(file, resumed).buffered().use { output ->
                        val buffer = ByteArray(262144)
                        var downloadedBytes = startBytes
                        var lastReportedProgress = -1f
                        var lastReportedAtMs = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val readCount = input.read(buffer)
                            if (readCount < 0) {
                                break
                            }
                            output.write(buffer, 0, readCount)
                            downloadedBytes += readCount.toLong()
                            // Counts resumed bytes too. For example, 400 already on disk plus 100
                            // read, out of 1000, gives 0.5.
                            val progress = knownTotal?.let {
                                (downloadedBytes.toFloat() / it).coerceIn(0f, 1f)
                            }
                            val now = System.currentTimeMillis()
                            // Throttle progress callbacks by progress step and elapsed time
                            val shouldReport = progress == null ||
                                lastReportedProgress < 0f ||
                                progress >= 1f ||
                                (progress - lastReportedProgress) >= 0.02f ||
                                now - lastReportedAtMs >= 250L
                            if (shouldReport) {
                                // On the main thread, as every other progress report.
                                withContext(Dispatchers.Main) {
                                    onProgress(
                                        RemoteDownloadProgress(
                                            fraction = progress,
                                            bytesCopied = downloadedBytes,
                                            totalBytes = knownTotal
                                        )
                                    )
                                }
                                // The step comparison only advances when a fraction exists. With
                                // an unknown total, every chunk is reported.
                                if (progress != null) {
                                    lastReportedProgress = progress
                                }
                                lastReportedAtMs = now
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Streams from the URL directly, without the download cache. Any failure yields empty
     * metadata, and the retriever is released on every path.
     */
    private fun readRemoteMetadata(url: String): GoProCameraVideoMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // On API 27 and later a frame scaled to fit 240×136 is requested; older versions get a
            // full-size frame. Both take the sync frame nearest to time 0.
            val thumbnailBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    240,
                    136
                )
            } else {
                retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            GoProCameraVideoMetadata(
                durationMs = durationMs,
                thumbnailBitmap = thumbnailBitmap
            )
        } catch (_: Throwable) {
            GoProCameraVideoMetadata()
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * The connect timeout is 2500 ms and the read timeout 8000 ms. "Connection: close" makes each
     * request use a fresh socket.
     */
    private fun openConnection(url: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 2500
            readTimeout = 8000
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, text/html, */*")
            setRequestProperty("Connection", "close")
        }
    }

    /**
     * Reads the error stream for non-2xx codes so the exception message can include up to 120
     * characters of the body. A missing stream gives an empty body.
     */
    private fun HttpURLConnection.useAndRead(): String {
        return try {
            val code = responseCode
            val stream = if (code in 200..299) inputStream else errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw IOException("HTTP $code ${responseMessage.orEmpty()} ${body.take(120)}".trim())
            }
            body
        } finally {
            disconnect()
        }
    }

    /**
     * Unwraps one level of cause unless the throwable is already a CameraRemoteAccessException.
     * Connect and timeout errors get the Wi-Fi message, and anything else, such as a cause-less
     * IOException("HTTP 500"), gets the read-failed message. Both use CONNECTION_REQUIRED.
     */
    private fun mapConnectionError(throwable: Throwable): CameraRemoteAccessException {
        val root = when (throwable) {
            is CameraRemoteAccessException -> throwable
            else -> throwable.cause ?: throwable
        }
        return when (root) {
            is CameraRemoteAccessException -> root
            is ConnectException,
            is SocketTimeoutException -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_gopro_need_wifi),
                cause = throwable
            )

            else -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_gopro_read_failed),
                cause = throwable
            )
        }
    }

    companion object {
        private const val CAMERA_TYPE_DISPLAY_NAME = "GoPro"
        /** The camera's address comes from this system property, so runs and tests can point it at a stand-in. */
        const val BASE_URL_PROPERTY = "actionmoments.gopro.baseUrl"
        private const val DEFAULT_BASE_URL = "http://10.5.5.9:8080"
        /**
         * These getters read the system property on every access, so changing it affects the next
         * request without rebuilding the service.
         */
        private val MEDIA_LIST_URL get() = "${System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)}/gopro/media/list"
        private val DCIM_BASE_URL get() = "${System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)}/videos/DCIM/"
    }
}
