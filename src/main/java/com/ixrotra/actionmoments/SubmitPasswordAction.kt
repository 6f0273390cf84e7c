/*
 * Callback that hands the entered password text, unchanged, to the remote camera session's
 * password prompt submission.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class SubmitPasswordAction(
    private val remoteCameraSession: RemoteCameraSession,
) : (String) -> Unit {
    override operator fun invoke(password: String) {
        remoteCameraSession.submitPasswordPrompt(password)
    }
}
