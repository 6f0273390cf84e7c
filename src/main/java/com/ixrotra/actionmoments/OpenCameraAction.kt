/*
 * No-argument callback that opens the remote camera session, always passing true to open.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class OpenCameraAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override operator fun invoke() {
        remoteCameraSession.open(true)
    }
}
