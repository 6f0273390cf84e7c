/*
 * Exposes cancelling the remote camera session's password prompt as a no-argument callback that
 * forwards each call.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class CancelPasswordPromptAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override operator fun invoke() {
        remoteCameraSession.cancelPasswordPrompt()
    }
}
