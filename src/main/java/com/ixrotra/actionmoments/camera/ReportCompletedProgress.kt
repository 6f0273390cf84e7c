/*
 * Reports a finished transfer, with fraction 1 and both copied and total set to the cached size.
 */
package com.ixrotra.actionmoments.camera

internal suspend fun reportCompletedProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    cachedSize: Long
) {
    onProgress(
        RemoteDownloadProgress(
            fraction = 1f,
            bytesCopied = cachedSize,
            totalBytes = cachedSize
        )
    )
}
