/*
 * Dispose result that resets the session's Wi-Fi permission request to the no-op, so the session
 * stops launching through this composition's launcher.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class WifiPermissionCallbackDisposer(
        private val remoteCameraSession: RemoteCameraSession
) : DisposableEffectResult {
    override fun dispose() {
        remoteCameraSession.requestWifiPermissions = ClearWifiPermissionCallback
    }
}
