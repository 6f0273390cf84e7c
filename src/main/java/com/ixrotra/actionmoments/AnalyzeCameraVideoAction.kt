/*
 * Wraps the remote camera session's analysis of its current video as a no-argument callback the UI
 * can hold.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.ui.AnalysisDepth

internal class AnalyzeCameraVideoAction(
    private val remoteCameraSession: RemoteCameraSession,
    private val analysisDepth: MutableState<AnalysisDepth>,
) : () -> Unit {
    override operator fun invoke() {
        // The depth is read on each call, so the latest selection is used rather than the value
        // present at construction.
        remoteCameraSession.analyzeCurrentVideo(analysisDepth.value)
    }
}
