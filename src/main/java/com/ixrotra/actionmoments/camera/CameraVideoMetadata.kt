package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap

/**
 * What MediaMetadataRetriever read from an Insta360 video over HTTP; every field is null when the
 * read failed.
 */
internal data class CameraVideoMetadata(
    val durationMs: Long? = null,
    val coverBitmap: Bitmap? = null,
)
