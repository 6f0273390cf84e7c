/*
 * Forwards a chosen RemoteCameraConnectOption to the session's connectRemembered, so UI lists can
 * hold a one-argument callback instead of the session itself.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraConnectOption
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class ConnectCameraOptionAction(
    private val remoteCameraSession: RemoteCameraSession,
) : (RemoteCameraConnectOption) -> Unit {
    override operator fun invoke(cameraOption: RemoteCameraConnectOption) {
        remoteCameraSession.connectRemembered(cameraOption)
    }
}
