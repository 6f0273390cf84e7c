package com.ixrotra.actionmoments.camera

internal suspend fun reportEphemeralStartProgress(
    onProgress: suspend (RemoteDownloadProgress) -> Unit,
    expectedBytes: Long?
) {
    // The total stays null when the size is unknown.
    onProgress(RemoteDownloadProgress(progressFraction = 0f, downloadedBytes = 0L, totalBytes = expectedBytes))
}
