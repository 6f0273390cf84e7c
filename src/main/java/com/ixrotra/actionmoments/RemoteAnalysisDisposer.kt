/*
 * Dispose result that swaps the session's remote analysis callback for the no-op, so the session
 * stops calling the handler once its effect leaves.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class RemoteAnalysisDisposer(
        private val remoteCameraSession: RemoteCameraSession
) : DisposableEffectResult {
    override fun dispose() {
        remoteCameraSession.onRequestRemoteAnalysis = ClearRemoteAnalysisCallback
    }
}
