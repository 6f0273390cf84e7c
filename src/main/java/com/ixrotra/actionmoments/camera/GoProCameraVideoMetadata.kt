package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

/**
 * What MediaMetadataRetriever read from a GoPro video over HTTP; every field is null when the read
 * failed.
 */
internal data class GoProCameraVideoMetadata(
    val durationMs: Long? = null,
    val thumbnailBitmap: Bitmap? = null,
)
