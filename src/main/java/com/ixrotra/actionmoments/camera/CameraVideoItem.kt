package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

/**
 * One video listed by a Wi-Fi camera. [id] is the download URL in both services, so it stays
 * unique across directories. Duration and thumbnail are null until enrichVideoMetadata has read
 * them from the camera.
 */
data class CameraVideoItem(
    val id: String,
    val displayName: String,
    val downloadUrl: String,
    val capturedAtLabel: String? = null,
    val capturedAtEpochMs: Long? = null,
    val fileSizeBytes: Long? = null,
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null,
)
