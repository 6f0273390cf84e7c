/*
 * No-argument callback that forwards each call to the remote camera session's
 * useSystemWifiFromPasswordPrompt.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class UseSystemWifiAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override operator fun invoke() {
        remoteCameraSession.useSystemWifiFromPasswordPrompt()
    }
}
