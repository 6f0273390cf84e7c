package com.ixrotra.actionmoments.camera

/**
 * One video row parsed from a camera's media list (GoPro JSON) or directory index (Insta360 HTML),
 * before it becomes a [CameraVideoItem]. Unknown values are null.
 */
internal data class DirectoryVideoEntry(
    val displayName: String,
    val downloadUrl: String,
    val capturedAtLabel: String?,
    val capturedAtEpochMs: Long?,
    val fileSizeBytes: Long?,
)
