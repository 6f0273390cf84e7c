/*
 * Talks to a camera over HTTP on its Wi-Fi network to list its videos and copy chosen ones into
 * the app cache for analysis. Listing first POSTs to /osc/state to learn the storage URL, then
 * GETs that URL and parses the HTML index into items sorted newest first. Downloads go to a shared
 * cache directory whose naming, reuse and trimming are decided by CameraAnalysisCachePolicy: the
 * persistent path resumes from a ".partial" file and renames it when done, while the ephemeral
 * path writes straight to its target and deletes it on failure. Network and file work runs on
 * Dispatchers.IO and every progress callback switches to Dispatchers.Main; failures surface as
 * CameraRemoteAccessException, while coroutine cancellation passes through unchanged.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.ixrotra.actionmoments.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each public suspend method switches to Dispatchers.IO itself, so callers may invoke it from
 * Main; between calls the class holds only the context, the display name and the knowledge store.
 */
class Insta360CameraRemoteService(context: Context) {
    /**
     * Used for string resources, the cache directory and SSID lookups.
     */
    private val appContext = context
    /**
     * Fixed to the companion constant; it goes into thrown exceptions and into recorded
     * connections.
     */
    val cameraDisplayName: String = CAMERA_TYPE_DISPLAY_NAME
    /**
     * Written to only by listVideos, and only after a non-empty listing.
     */
    private val knowledgeStore = CameraConnectionKnowledgeStore(appContext)

    suspend fun listVideos(): List<CameraVideoItem> = withContext(Dispatchers.IO) {
        // Failures of either request go through mapConnectionError, so callers see
        // CameraRemoteAccessException; parsing itself is not wrapped.
        val directoryUrl = runCatching { fetchStorageUri() }.getOrElse { throw mapConnectionError(it) }
        val html = runCatching { httpGet(directoryUrl) }.getOrElse { throw mapConnectionError(it) }
        // durationMs is not passed to the constructor here, so the duration filter below judges
        // the constructor's default value; enrichVideoMetadata fills in real durations later.
        val items = parseDirectoryIndex(html, directoryUrl)
            .map { entry ->
                CameraVideoItem(
                    id = entry.downloadUrl,
                    displayName = entry.displayName,
                    downloadUrl = entry.downloadUrl,
                    capturedAtLabel = entry.capturedAtLabel,
                    capturedAtEpochMs = entry.capturedAtEpochMs,
                    fileSizeBytes = entry.fileSizeBytes
                )
            }
            .filter { item ->
                CameraAnalysisCachePolicy.shouldKeepCameraVideo(item.durationMs)
            }

        // The connection is remembered only when at least one item survived and the SSID can be
        // read; the directory URL is stored as the camera address.
        if (items.isNotEmpty()) {
            SupportedCameraWifiDetector.currentConnectedSsid(appContext)?.let { ssid ->
                knowledgeStore.recordSuccessfulConnection(
                    ssid = ssid,
                    cameraDisplayName = cameraDisplayName,
                    cameraAddress = directoryUrl
                )
            }
        }
        // An empty result, whether no rows matched or all were filtered out, is raised as
        // MEDIA_LIST_EMPTY instead of being returned.
        if (items.isNotEmpty()) {
            items
        } else {
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
                cameraDisplayName = cameraDisplayName,
                message = appContext.getString(R.string.camera_service_no_videos, cameraDisplayName)
            )
        }
    }

    /**
     * Reuses the listing's state request and returns the storage URL; a reachable camera that
     * reports no storage URL still fails as MEDIA_LIST_EMPTY unless the SSID check in
     * mapConnectionError overrides it.
     */
    suspend fun sendHeartbeat(): String = withContext(Dispatchers.IO) {
        runCatching { fetchStorageUri() }
            .getOrElse { throw mapConnectionError(it) }
    }

    /**
     * Reads from the download URL directly; because readRemoteMetadata swallows read errors, a
     * failed read replaces the item's duration and thumbnail with the defaults of
     * CameraVideoMetadata() instead of throwing.
     */
    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem = withContext(Dispatchers.IO) {
        val metadata = readRemoteMetadata(item.downloadUrl)
        item.copy(
            durationMs = metadata.durationMs,
            thumbnailBitmap = metadata.coverBitmap
        )
    }

    /**
     * Reuses the cached file when the policy accepts its size; otherwise downloads into
     * "<name>.partial", which is kept on failure so the next call can resume with a Range request.
     */
    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {}
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        // The directory is shared with the ephemeral path and with the delete and clear methods.
        val cacheDir = File(appContext.cacheDir, "analysis-video-cache").apply { mkdirs() }
        val fileName = CameraAnalysisCachePolicy.buildAnalysisCacheFileName(item.displayName)
        val targetFile = File(cacheDir, fileName)
        val tempFile = File(cacheDir, "$fileName.partial")
        // A listed size of zero or less counts as unknown, so no fraction is computed from it and
        // the reuse check receives null.
        val expectedBytes = item.fileSizeBytes?.takeIf { it > 0L }
        if (targetFile.exists() &&
            CameraAnalysisCachePolicy.isReusableAnalysisCache(expectedBytes, targetFile.length())
        ) {
            // Touching before trimming marks the reused file as recently used, and protecting its
            // name keeps the trim from evicting the file about to be returned.
            CameraAnalysisCachePolicy.touchCacheFile(targetFile)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(fileName)
            )
            // The reported size is never below the listed size: a 1,000-byte file listed as 1,200
            // bytes reports 1,200.
            val cachedBytes = targetFile.length().coerceAtLeast(expectedBytes ?: 0L)
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = 1f,
                        bytesCopied = cachedBytes,
                        totalBytes = cachedBytes
                    )
                )
            }
            return@withContext AnalysisCacheResult(
                uri = Uri.fromFile(targetFile),
                reusedExisting = true,
                fileSizeBytes = cachedBytes
            )
        }

        // Trimming before the download reserves room for the expected bytes and protects both the
        // final and the partial name, so a resumable partial is not evicted.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedBytes,
            protectedFileNames = setOf(fileName, tempFile.name)
        )
        runCatching {
            // The first report reflects bytes already on disk: a 30 MB partial of a 120 MB file
            // gives 0.25, and an unknown size gives a null fraction.
            val resumeBytes = if (tempFile.exists()) tempFile.length() else 0L
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = expectedBytes?.let { total ->
                            resumeBytes.toFloat() / total.toFloat()
                        }?.coerceIn(0f, 1f),
                        bytesCopied = resumeBytes,
                        totalBytes = expectedBytes
                    )
                )
            }
            downloadFileWithResume(item.downloadUrl, tempFile, expectedBytes, onProgress)
            // File.renameTo behaviour with an existing destination is platform dependent, so the
            // stale target is removed before publishing.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            // A failed rename leaves the partial file in place and is reported as DOWNLOAD_FAILED.
            if (!tempFile.renameTo(targetFile)) {
                throw java.io.IOException("failed to publish cache file: ${tempFile.name} -> ${targetFile.name}")
            }
            CameraAnalysisCachePolicy.touchCacheFile(targetFile)
            // Trimming again after publishing now protects only the new file, as the partial name
            // no longer exists.
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(fileName)
            )
            AnalysisCacheResult(
                uri = Uri.fromFile(targetFile),
                reusedExisting = false,
                fileSizeBytes = targetFile.length().coerceAtLeast(expectedBytes ?: 0L)
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation is rethrown above unchanged; all other errors, including HTTP statuses
            // and rename failures, become DOWNLOAD_FAILED with the original as cause, and the
            // partial file stays for a later resume.
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                message = appContext.getString(
                    R.string.camera_service_remote_prep_failed,
                    item.displayName
                ),
                cause = throwable
            )
        }
    }

    /**
     * Has no reuse check and no resume: the whole body is written to its own file name, and that
     * file is deleted on any failure, including cancellation.
     */
    suspend fun prepareEphemeralVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {}
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        val cacheDir = File(appContext.cacheDir, "analysis-video-cache").apply { mkdirs() }
        val targetFile = File(
            cacheDir,
            CameraAnalysisCachePolicy.buildEphemeralAnalysisCacheFileName(item.displayName)
        )
        val expectedBytes = item.fileSizeBytes?.takeIf { it > 0L }

        // Only the target name is protected, since this path creates no partial file.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedBytes,
            protectedFileNames = setOf(targetFile.name)
        )

        runCatching {
            // The starting report is 0 when the listed size is known and null otherwise.
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = expectedBytes?.let { 0f },
                        bytesCopied = 0L,
                        totalBytes = expectedBytes
                    )
                )
            }
            // Later progress totals come from the response's Content-Length, not from the listed
            // size.
            FileOutputStream(targetFile).use { output ->
                downloadToStream(
                    url = item.downloadUrl,
                    output = output,
                    onProgress = onProgress
                )
            }
            // Touched so the policy treats it as recent; unlike the persistent path, no trim
            // follows the download.
            CameraAnalysisCachePolicy.touchCacheFile(targetFile)
            AnalysisCacheResult(
                uri = Uri.fromFile(targetFile),
                reusedExisting = false,
                fileSizeBytes = targetFile.length().coerceAtLeast(expectedBytes ?: 0L)
            )
        }.getOrElse { throwable ->
            targetFile.delete()
            // The file is deleted before the cancellation check, so a cancelled download also
            // leaves nothing behind.
            if (throwable is CancellationException) throw throwable
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                message = appContext.getString(
                    R.string.camera_service_remote_prep_failed,
                    item.displayName
                ),
                cause = throwable
            )
        }
    }

    fun deleteAnalysisCacheEntry(uri: Uri) {
        val cacheDir = File(appContext.cacheDir, "analysis-video-cache")
        // Returns without action when the policy does not resolve the URI to a file in the cache
        // directory; delete errors are ignored.
        val file = CameraAnalysisCachePolicy.resolveAnalysisCacheFile(cacheDir, uri) ?: return
        runCatching { file.delete() }
    }

    fun clearAnalysisCache() {
        val cacheDir = File(appContext.cacheDir, "analysis-video-cache")
        // A missing directory means there is nothing to clear.
        if (!cacheDir.exists()) return
        CameraAnalysisCachePolicy.clearAllAnalysisCache(cacheDir)
    }

    private fun fetchStorageUri(): String {
        // The base URL comes from the system property, falling back to the default when unset; the
        // POST body is empty.
        val stateResponse = httpPost("${System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)}/osc/state", "")
        // A non-JSON body throws here; mapConnectionError then turns it into the no_recognizable
        // message.
        val stateJson = JSONObject(stateResponse)
        // storageUri is looked up at the top level first, then inside the "state" object; blank in
        // both places means MEDIA_LIST_EMPTY with the no_storage message.
        val storageUri = stateJson.optString("storageUri").ifBlank {
            stateJson.optJSONObject("state")?.optString("storageUri").orEmpty()
        }
        if (storageUri.isNotBlank()) return storageUri
        throw CameraRemoteAccessException(
            reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
            cameraDisplayName = cameraDisplayName,
            message = appContext.getString(R.string.camera_service_no_storage, cameraDisplayName)
        )
    }

    private fun readRemoteMetadata(url: String): CameraVideoMetadata {
        val retriever = MediaMetadataRetriever()
        return runCatching {
            // Streams from the HTTP URL with no extra request headers.
            retriever.setDataSource(url, emptyMap())
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // The scaled-frame call exists only from API 27 and fits the frame within 240 by 136;
            // older versions get a full-size frame.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    240,
                    136
                )
            } else {
                retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            // Any exception in these steps yields an empty CameraVideoMetadata instead.
            CameraVideoMetadata(durationMs = durationMs, coverBitmap = bitmap)
        }.getOrDefault(CameraVideoMetadata())
            .also {
                // Released on both the success and failure paths; errors from release are ignored.
                runCatching { retriever.release() }
            }
    }

    /**
     * Non-2xx responses become an IOException inside useAndRead.
     */
    private fun httpGet(url: String): String {
        return openConnection(url = url, method = "GET").useAndRead()
    }

    private fun httpPost(url: String, body: String): String {
        // doOutput must be set before outputStream is requested, and the write sends the (here
        // empty) body.
        val connection = openConnection(url = url, method = "POST").apply { doOutput = true }
        connection.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
        return connection.useAndRead()
    }

    /**
     * Runs at most two passes: a second pass happens only after a 416 to a Range request deletes
     * the partial, and every other branch returns or throws in its first pass.
     */
    private suspend fun downloadFileWithResume(
        url: String,
        targetFile: File,
        expectedBytes: Long?,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ) {
        // Starts at the listed size and is replaced by whatever total the response declares.
        var declaredTotalBytes = expectedBytes
        var attempt = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            attempt += 1
            val resumeBytes = if (targetFile.exists()) targetFile.length() else 0L
            // Resumes only on the first pass, only with data on disk, and only when that data is
            // smaller than the known total or the total is unknown; a 50-byte partial of a 50-byte
            // file gets a plain GET that rewrites it from the start.
            val shouldResume = attempt == 1 &&
                resumeBytes > 0L &&
                (declaredTotalBytes == null || resumeBytes < declaredTotalBytes)
            val connection = openConnection(url = url, method = "GET")
            if (shouldResume) {
                connection.setRequestProperty("Range", "bytes=$resumeBytes-")
            }
            // Reading responseCode sends the request; on failure the connection is closed before
            // rethrowing.
            val code = try {
                connection.responseCode
            } catch (e: Throwable) {
                connection.disconnect()
                throw e
            }
            // The partial file no longer matches the remote one; drop it and download from the start.
            if (shouldResume && code == 416) {
                connection.disconnect()
                targetFile.delete()
                // The file was deleted above, so the next pass finds no partial and requests the
                // whole body.
                if (attempt <= 2) {
                    continue
                }
                throw java.io.IOException("HTTP $code after retry")
            }
            // Appending happens only when the server honoured the Range with 206; a 200 to a Range
            // request is taken as the full body and overwrites the partial from byte zero.
            val isResumedResponse = shouldResume && code == HttpURLConnection.HTTP_PARTIAL
            // Any other status throws, leaving the partial file for a later call.
            if (!isResumedResponse && code != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw java.io.IOException("HTTP $code")
            }

            declaredTotalBytes = if (isResumedResponse) {
                // A header of "bytes 100-199/500" yields 500; a "*" total or a missing header
                // keeps the previous total.
                connection.getHeaderField("Content-Range")
                    ?.substringAfter('/', "")
                    ?.toLongOrNull()
                    ?: declaredTotalBytes
            } else {
                // contentLengthLong is -1 when the length is unknown, which the filter discards.
                connection.contentLengthLong.takeIf { it > 0L } ?: declaredTotalBytes
            }

            // Counting from the resumed size makes fractions cover the whole file, not just this
            // response.
            var downloadedBytes = if (isResumedResponse) resumeBytes else 0L
            // -1 marks that nothing has been reported yet, so the first chunk always reports.
            var lastReportedFraction = -1f
            var lastReportedAt = 0L
            try {
                // The append flag follows isResumedResponse; the nested use blocks close the
                // buffered, file and input streams.
                connection.inputStream.use { input ->
                    FileOutputStream(targetFile, isResumedResponse).use { fileOutput ->
                        fileOutput.buffered().use { output ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                // Checked before each read, so cancellation leaves the partial on
                                // disk for resuming.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloadedBytes += read
                                val progressFraction = declaredTotalBytes?.let { total ->
                                    (downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                                }
                                val now = System.currentTimeMillis()
                                // Reports when the fraction is unknown, on the first chunk, at
                                // completion, after a 2-point gain, or after 250 ms; with a 100
                                // MiB total, each 256 KiB read adds about 0.25%, so a report comes
                                // roughly every eight reads unless the timer fires first.
                                val shouldReport = progressFraction == null ||
                                    lastReportedFraction < 0f ||
                                    progressFraction >= 1f ||
                                    progressFraction - lastReportedFraction >= 0.02f ||
                                    now - lastReportedAt >= 250L
                                if (shouldReport) {
                                    // These reports switch to Main, as the initial report does.
                                    withContext(Dispatchers.Main) {
                                        onProgress(
                                            RemoteDownloadProgress(
                                                fraction = progressFraction,
                                                bytesCopied = downloadedBytes,
                                                totalBytes = declaredTotalBytes
                                            )
                                        )
                                    }
                                    // With an unknown total the stored fraction stays -1, but
                                    // every chunk reports anyway through the null check.
                                    lastReportedFraction = progressFraction ?: lastReportedFraction
                                    lastReportedAt = now
                                }
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Leaves after the first successful stream; only the 416 branch loops.
            return
        }
    }

    /**
     * A single GET with no Range and no explicit status check; a status of 400 or more surfaces as
     * an IOException from inputStream.
     */
    private suspend fun downloadToStream(
        url: String,
        output: java.io.OutputStream,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ) {
        val connection = openConnection(url = url, method = "GET")
        try {
            // Known only from Content-Length; -1 becomes null, so fractions are then null.
            val totalBytes = connection.contentLengthLong.takeIf { it > 0L }
            var downloadedBytes = 0L
            var lastReportedFraction = -1f
            var lastReportedAt = 0L
            connection.inputStream.use { input ->
                val bufferedOutput = output as? BufferedOutputStream ?: BufferedOutputStream(output)
                // Closing the buffered wrapper also closes the caller's stream.
                bufferedOutput.use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        downloadedBytes += read
                        val progressFraction = totalBytes?.let { total ->
                            (downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                        }
                        val now = System.currentTimeMillis()
                        // Uses the same throttling rule as the resumable download.
                        val shouldReport = progressFraction == null ||
                            lastReportedFraction < 0f ||
                            progressFraction >= 1f ||
                            progressFraction - lastReportedFraction >= 0.02f ||
                            now - lastReportedAt >= 250L
                        if (shouldReport) {
                            withContext(Dispatchers.Main) {
                                onProgress(
                                    RemoteDownloadProgress(
                                        fraction = progressFraction,
                                        bytesCopied = downloadedBytes,
                                        totalBytes = totalBytes
                                    )
                                )
                            }
                            lastReportedFraction = progressFraction ?: lastReportedFraction
                            lastReportedAt = now
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Every request gets a fresh connection with 2.5-second connect and 8-second read timeouts, no
     * caching, and "Connection: close", so connections are not kept alive between requests.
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

    private fun HttpURLConnection.useAndRead(): String {
        return try {
            val code = responseCode
            // The body is read on error as well, since it goes into the exception text; a null
            // errorStream yields an empty body.
            val stream = if (code in 200..299) inputStream else errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The exception carries the status, the reason phrase and at most the first 120 body
            // characters; disconnect runs on both paths.
            if (responseCode !in 200..299) {
                throw java.io.IOException("HTTP $responseCode ${responseMessage.orEmpty()} ${body.take(120)}".trim())
            }
            body
        } finally {
            disconnect()
        }
    }

    /**
     * The SSID check runs first, so whenever the detector classifies the current network that way,
     * the result is CONNECTION_REQUIRED with the unsupported message, whatever the cause.
     */
    private fun mapConnectionError(throwable: Throwable): CameraRemoteAccessException {
        // Looks one level into the cause, so an exception wrapping a ConnectException counts as a
        // connect failure, while an existing CameraRemoteAccessException is kept as is.
        val cause = (throwable as? CameraRemoteAccessException) ?: throwable.cause ?: throwable
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(appContext)
        if (SupportedCameraWifiDetector.isGoProSsid(currentSsid)) {
            return CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = SupportedCameraWifiDetector.cameraDisplayName(currentSsid),
                message = appContext.getString(R.string.camera_service_gopro_unsupported),
                cause = throwable
            )
        }
        // Anything that is neither an existing CameraRemoteAccessException nor a connect or
        // timeout failure, such as a JSON or HTTP error, falls to the no_recognizable message.
        return when {
            cause is CameraRemoteAccessException -> cause
            cause is ConnectException || cause is SocketTimeoutException -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                message = appContext.getString(R.string.camera_service_need_wifi),
                cause = throwable
            )
            else -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                message = appContext.getString(R.string.camera_service_no_recognizable),
                cause = throwable
            )
        }
    }

    companion object {
        const val CAMERA_TYPE_DISPLAY_NAME = "Insta360"
        /** The camera's address comes from this system property, so runs and tests can point it at a stand-in. */
        const val BASE_URL_PROPERTY = "actionmoments.insta360.baseUrl"
        /**
         * Used only when the base URL property is unset.
         */
        private const val DEFAULT_BASE_URL = "http://192.168.42.1"
        /**
         * English month abbreviations parse regardless of the device locale. A new formatter each
         * time, since SimpleDateFormat is not thread-safe and listings parse on IO threads.
         */
        private val sourceDateFormat: SimpleDateFormat
            get() = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)

        /**
         * These internal functions forward to CameraAnalysisCachePolicy with the same arguments.
         */
        internal fun buildAnalysisCacheFileName(originalName: String): String =
            CameraAnalysisCachePolicy.buildAnalysisCacheFileName(originalName)

        internal fun shouldKeepCameraVideo(durationMs: Long?): Boolean =
            CameraAnalysisCachePolicy.shouldKeepCameraVideo(durationMs)

        internal fun buildEphemeralAnalysisCacheFileName(originalName: String): String =
            CameraAnalysisCachePolicy.buildEphemeralAnalysisCacheFileName(originalName)

        internal fun isReusableAnalysisCache(expectedBytes: Long?, cachedBytes: Long): Boolean =
            CameraAnalysisCachePolicy.isReusableAnalysisCache(expectedBytes, cachedBytes)

        internal fun parseDirectoryIndex(html: String, baseUrl: String): List<DirectoryVideoEntry> {
            // Groups: 1 the .mp4 href, 2 the date text, 3 an optional numeric name attribute (the
            // raw byte count), 4 the size text. Rows of any other shape are skipped.
            val pattern = Regex(
                pattern = "<tr><td><a href=\"([^\"]+\\.mp4)\">[^<]+</a></td><td>([^<]+)</td><td(?:\\s+name=([0-9]+))?[^>]*>([^<]*)</td>",
                options = setOf(RegexOption.IGNORE_CASE)
            )
            // One parser bound to baseUrl handles every match; a row it rejects by throwing is
            // dropped through runCatching.
            val parseRow = Insta360DirectoryIndexRowParser(baseUrl)
            // Duplicates by file name, with the query and path stripped, keep the first row in
            // page order; sorting puts the newest capture first, rows without a parsed date last,
            // and breaks ties by the numeric "?d=" value, so "?d=12" precedes "?d=7".
            return pattern.findAll(html)
                .mapNotNull { match ->
                    // Names containing "_THM" are dropped; the row parser drops the LRV_/PROXY_ proxies.
                    if (match.groupValues[1].substringAfterLast('/').contains("_THM", ignoreCase = true)) return@mapNotNull null
                    runCatching { parseRow(match) }.getOrNull()
                }
                .distinctBy { it.downloadUrl.substringBefore('?').substringAfterLast('/') }
                .sortedWith(
                    compareByDescending<DirectoryVideoEntry> { it.capturedAtEpochMs ?: Long.MIN_VALUE }
                        .thenByDescending { entry -> entry.downloadUrl.substringAfter("?d=").toLongOrNull() ?: Long.MIN_VALUE }
                )
                .toList()
        }

        internal fun formatCapturedAt(rawValue: String): String {
            // Returns the raw text unchanged when it does not parse; otherwise reformats it in the
            // device locale with the weekday name.
            val parsed = runCatching { sourceDateFormat.parse(rawValue) }.getOrNull() ?: return rawValue
            return SimpleDateFormat("yyyy-MM-dd EEEE HH:mm", Locale.getDefault()).format(parsed)
        }

        internal fun parseCapturedAtEpochMs(rawValue: String): Long? {
            // Parsed in the device's default time zone; returns null on failure.
            return runCatching { sourceDateFormat.parse(rawValue)?.time }.getOrNull()
        }

        /**
         * Accepts a decimal number followed by a unit letter and an optional B, using binary
         * multiples: "1.5 MB" gives 1.5 × 1,048,576 = 1,572,864.
         */
        internal fun parseDisplayedSize(rawValue: String): Long? {
            // Uppercasing makes units case-insensitive; text without a unit letter, such as "512
            // B", does not match and returns null.
            val normalized = rawValue.trim().uppercase(Locale.US)
            val match = Regex("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGTP])B?").matchEntire(normalized) ?: return null
            val number = match.groupValues[1].toDoubleOrNull() ?: return null
            val multiplier = when (match.groupValues[2]) {
                "K" -> 1024.0
                "M" -> 1024.0 * 1024.0
                "G" -> 1024.0 * 1024.0 * 1024.0
                "T" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
                else -> 1.0
            }
            // The conversion to Long truncates any fractional byte.
            return (number * multiplier).toLong()
        }
    }
}
