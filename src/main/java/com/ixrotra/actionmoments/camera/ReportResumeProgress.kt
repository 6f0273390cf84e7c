/*
 * Reports a resumed download, counting bytes already present as copied.
 */
package com.ixrotra.actionmoments.camera

internal suspend fun reportResumeProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    expectedBytes: Long?,
    resumedFromBytes: Long
) {
    // With 250 of 1000 bytes present the fraction is 0.25, and an unknown total gives a null
    // fraction.
    val fraction = expectedBytes?.let { (resumedFromBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f) }
    onProgress(
        RemoteDownloadProgress(
            fraction = fraction,
            bytesCopied = resumedFromBytes,
            totalBytes = expectedBytes
        )
    )
}
