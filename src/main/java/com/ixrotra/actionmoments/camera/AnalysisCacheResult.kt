package com.ixrotra.actionmoments.camera

import android.net.Uri

/**
 * A camera video ready in cacheDir/analysis-video-cache: [uri] is its file URI, [reusedExisting] is
 * true when a complete earlier download was reused, [fileSizeBytes] is never below the listed size.
 */
data class AnalysisCacheResult(
    val uri: Uri,
    val reusedExisting: Boolean,
    val fileSizeBytes: Long,
)
