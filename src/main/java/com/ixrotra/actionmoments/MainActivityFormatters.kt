package com.ixrotra.actionmoments

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null uri gives all-empty labels. Camera and remote sources read the item's fields, while local
 * sources query MediaStore.
 */
internal fun MainActivity.buildSelectedSourceVideoInfo(
    videoUri: Uri?,
    remoteVideo: CameraVideoItem?,
    currentDurationMs: Long,
    formatMs: (Long) -> String
): SelectedSourceVideoInfo {
    if (videoUri == null) {
        return SelectedSourceVideoInfo(
            sourceLabel = "",
            durationLabel = "",
            capturedAtLabel = "",
            sizeLabel = ""
        )
    }

    val isCameraOrRemote = remoteVideo != null || videoUri.isRemoteMediaUri()
    val remoteDurationMs = remoteVideo?.durationMs?.takeIf { it > 0L }
    // The current duration wins over stored metadata. Zero or negative values count as unknown.
    val durationMs = when {
        currentDurationMs > 0L -> currentDurationMs
        remoteDurationMs != null -> remoteDurationMs
        else -> null
    }
    val durationLabel = durationMs?.let(formatMs).orEmpty()

    if (isCameraOrRemote) {
        // A ready-made label is preferred over formatting the epoch.
        val capturedAtLabel = remoteVideo?.capturedAtLabel
            ?: remoteVideo?.capturedAtEpochMs?.let(::formatVideoCapturedAt)
            ?: ""
        return SelectedSourceVideoInfo(
            sourceLabel = getString(R.string.source_label_camera),
            durationLabel = durationLabel,
            capturedAtLabel = capturedAtLabel.toMediaInfoDateLabel(),
            sizeLabel = remoteVideo?.fileSizeBytes?.let(::formatFileSize).orEmpty()
        )
    }

    val localMeta = readLocalVideoMetadata(videoUri)
    return SelectedSourceVideoInfo(
        sourceLabel = getString(R.string.source_label_local),
        durationLabel = durationLabel.ifBlank {
            localMeta.durationMs?.takeIf { it > 0L }?.let(formatMs).orEmpty()
        },
        capturedAtLabel = localMeta.capturedAtEpochMs?.let(::formatVideoCapturedAt)?.toMediaInfoDateLabel().orEmpty(),
        sizeLabel = localMeta.fileSizeBytes?.let(::formatFileSize).orEmpty()
    )
}

/**
 * Keeps only the date part, so "yyyy-MM-dd HH:mm" and "yyyy-MM-ddTHH:mm" both become "yyyy-MM-dd".
 */
private fun String.toMediaInfoDateLabel(): String = this
    .trim()
    .substringBefore(" ")
    .substringBefore("T")

private data class LocalVideoMetadata(
    val capturedAtEpochMs: Long?,
    val durationMs: Long?,
    val fileSizeBytes: Long?
)

/**
 * A thrown query, a null cursor or an empty cursor all yield all-null metadata instead of an
 * error.
 */
private fun MainActivity.readLocalVideoMetadata(uri: Uri): LocalVideoMetadata {
    return runCatching {
        contentResolver.query(
            uri,
            arrayOf(
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE
            ),
            null,
            null,
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return@use null
            }
            // DATE_TAKEN is already in milliseconds and is preferred. The modified time is only a
            // fallback.
            LocalVideoMetadata(
                // DATE_MODIFIED is stored in seconds
                capturedAtEpochMs = cursor.getLongOrNull(MediaStore.Video.Media.DATE_TAKEN)
                    ?: cursor.getLongOrNull(MediaStore.Video.Media.DATE_MODIFIED)?.times(1000L),
                durationMs = cursor.getLongOrNull(MediaStore.Video.Media.DURATION),
                fileSizeBytes = cursor.getLongOrNull(MediaStore.Video.Media.SIZE)
            )
        }
    }.getOrNull() ?: LocalVideoMetadata(
        capturedAtEpochMs = null,
        durationMs = null,
        fileSizeBytes = null
    )
}

private fun Cursor.getLongOrNull(column: String): Long? {
    val index = getColumnIndex(column)
    // A missing column (index -1) and an SQL NULL both give null rather than 0.
    return if (index >= 0 && !isNull(index)) getLong(index) else null
}

fun formatVideoCapturedAt(epochMs: Long): String = runCatching {
    // Formats the date only, in the device locale, and returns "--" if formatting throws.
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochMs))
}.getOrDefault("--")

/**
 * Uses 1024-based steps, so 1536 gives "2 KB" and 1572864 gives "1.5 MB". Zero or negative gives
 * "".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0L) {
        return ""
    }
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    return when {
        bytes >= gb -> String.format(Locale.getDefault(), "%.1f GB", bytes / gb)
        bytes >= mb -> String.format(Locale.getDefault(), "%.1f MB", bytes / mb)
        bytes >= kb -> String.format(Locale.getDefault(), "%.0f KB", bytes / kb)
        else -> "$bytes B"
    }
}

/**
 * Has no GB tier, so very high rates still show as MB/s.
 */
fun formatBytesPerSecond(bytesPerSecond: Long): String {
    if (bytesPerSecond <= 0L) {
        return ""
    }
    val kb = 1024.0
    val mb = kb * 1024.0
    return when {
        bytesPerSecond >= mb -> String.format(Locale.getDefault(), "%.1f MB/s", bytesPerSecond / mb)
        bytesPerSecond >= kb -> String.format(Locale.getDefault(), "%.0f KB/s", bytesPerSecond / kb)
        else -> "$bytesPerSecond B/s"
    }
}

internal fun formatMs(ms: Long): String {
    // Negative values clamp to zero, and minutes never roll over into hours: 3725000 ms gives
    // "62:05".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d".format(minutes, seconds)
}
