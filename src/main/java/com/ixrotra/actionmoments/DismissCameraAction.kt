/*
 * No-argument callback that forwards each invocation to the remote camera session's dismiss call.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class DismissCameraAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override operator fun invoke() {
        remoteCameraSession.dismiss()
    }
}
