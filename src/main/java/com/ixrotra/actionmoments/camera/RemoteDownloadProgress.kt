/*
 * Reports remote download progress; fraction and total may be unknown.
 */
package com.ixrotra.actionmoments.camera

data class RemoteDownloadProgress(
    val fraction: Float?,
    val bytesCopied: Long,
    val totalBytes: Long?,
)
