/*
 * One-argument callback that passes a possibly null video id straight to the remote camera
 * session's selectVideo.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class SelectCameraVideoAction(
    private val remoteCameraSession: RemoteCameraSession,
) : (String?) -> Unit {
    override operator fun invoke(selectedId: String?) {
        remoteCameraSession.selectVideo(selectedId)
    }
}
