/*
 * Names, keeps, reuses and evicts camera videos in an analysis cache directory. Names are
 * sanitized and prefixed, either stably so that a later run finds the same file, or with a random
 * token for single sessions. A cached file is reused only when its size fits. touchCacheFile
 * refreshes a file's modification time, which is the order trimCacheToBudget evicts by.
 */
package com.ixrotra.actionmoments.camera

import android.net.Uri
import java.io.File
import java.util.UUID

object CameraAnalysisCachePolicy {
    fun buildSanitizedCacheFileName(originalName: String): String {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my clip (1).MP4" gives "my_clip__1_.MP4", and a dotless "GX01" then
        // gains ".mp4".
        val sanitized = originalName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (sanitized.contains('.')) sanitized else "$sanitized.mp4"
    }

    fun buildAnalysisCacheFileName(originalName: String): String = "analysis_${buildSanitizedCacheFileName(originalName)}"
    /**
     * The UUID without hyphens is 32 hex characters, so each call yields a new name, unlike the
     * stable name above.
     */
    fun buildEphemeralAnalysisCacheFileName(originalName: String): String =
        "analysis_session_${UUID.randomUUID().toString().replace("-", "")}_${buildSanitizedCacheFileName(originalName)}"

    /**
     * An unknown duration keeps the video, while 999 ms is dropped.
     */
    fun shouldKeepCameraVideo(durationMs: Long?): Boolean = durationMs == null || durationMs >= 1000L
    /**
     * An empty file is never reused, and with no expected size any non-empty file is accepted.
     */
    fun isReusableAnalysisCache(expectedBytes: Long?, cachedBytes: Long): Boolean =
        cachedBytes > 0L && (expectedBytes == null || cachedBytes == expectedBytes)

    fun clearStaleAnalysisCache(cacheDir: File, keepFileName: String?) {
        // A null listing deletes nothing, and a null keepFileName deletes every entry.
        cacheDir.listFiles()?.forEach { file ->
            if (keepFileName == null || file.name != keepFileName) file.delete()
        }
    }

    fun clearAllAnalysisCache(cacheDir: File) = clearStaleAnalysisCache(cacheDir, keepFileName = null)

    // Deletes the oldest unprotected files until the used bytes plus the reserve fit into maxBytes.
    fun trimCacheToBudget(
        cacheDir: File,
        maxBytes: Long = 2048L * 1024L * 1024L,
        reservedBytes: Long? = null,
        protectedFileNames: Set<String> = emptySet()
    ) {
        if (maxBytes <= 0L) return
        val files = cacheDir.listFiles()?.filter { it.isFile } ?: return
        var currentBytes = files.fold(0L) { total, file -> total + file.length().coerceAtLeast(0L) }
        // Defaults are a 512 MiB reserve within 2 GiB, so 1800 MiB used needs about 264 MiB
        // deleted.
        val reserveBytes = (reservedBytes ?: (512L * 1024L * 1024L)).coerceAtLeast(0L)
        val candidates = files
            .filterNot { protectedFileNames.contains(it.name) }
            .sortedBy { it.lastModified() }
        candidates.forEach { file ->
            if (currentBytes + reserveBytes <= maxBytes) return
            val fileBytes = file.length().coerceAtLeast(0L)
            // The count only drops when deletion succeeds, so a failed delete leaves the budget
            // unmet.
            if (file.delete()) currentBytes -= fileBytes
        }
    }

    fun touchCacheFile(file: File) {
        // A current timestamp moves the file to the end of the eviction order.
        file.setLastModified(System.currentTimeMillis())
    }

    // Only file URIs that point inside the cache directory are resolved.
    fun resolveAnalysisCacheFile(cacheDir: File, uri: Uri?): File? {
        if (uri == null || uri.scheme != "file") return null
        val filePath = uri.path ?: return null
        val candidate = File(filePath)
        // Canonical paths resolve ".." and symlinks, so "cache/../x" falls outside, and
        // Path.startsWith compares whole components, so "cache2" does not match "cache"; any
        // resolution failure yields null.
        val cacheRoot = runCatching { cacheDir.canonicalFile.toPath() }.getOrNull() ?: return null
        val candidateFile = runCatching { candidate.canonicalFile.toPath() }.getOrNull() ?: return null
        return candidate.takeIf { candidateFile.startsWith(cacheRoot) }
    }
}
