package com.ixrotra.actionmoments.camera

import android.net.Uri

/**
 * A request to analyse a camera video: [targetUri] is its HTTP download URL, [toastMessage] the
 * text shown when the analysis starts.
 */
data class RemoteCameraAnalysisLaunch(
    val targetUri: Uri,
    val toastMessage: String,
)
