/*
 * Reports a transfer at zero progress, with total left null when the size is unknown.
 */
package com.ixrotra.actionmoments.camera

internal suspend fun reportEphemeralStartProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    expectedBytes: Long?
) {
    onProgress(RemoteDownloadProgress(fraction = 0f, bytesCopied = 0L, totalBytes = expectedBytes))
}
