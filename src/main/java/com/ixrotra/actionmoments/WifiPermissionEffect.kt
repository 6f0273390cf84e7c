/*
 * Body for a DisposableEffect. It points the session's Wi-Fi permission request at the given
 * launcher and returns the disposer that resets it to a no-op. When the effect restarts, Compose
 * runs the earlier disposer before this installs a fresh requester.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class WifiPermissionEffect(
        private val remoteCameraSession: RemoteCameraSession,
        private val wifiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        remoteCameraSession.requestWifiPermissions = WifiPermissionRequester(wifiPermissionLauncher)
        return WifiPermissionCallbackDisposer(remoteCameraSession)
    }
}
