/*
 * Opens the held remote camera session as a no-argument callback, always passing false.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class RemoteCameraOpener(
    private val session: RemoteCameraSession,
) : () -> Unit {
    override fun invoke() {
        session.open(false)
    }
}
