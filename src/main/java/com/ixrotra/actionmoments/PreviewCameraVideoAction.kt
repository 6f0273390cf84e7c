/*
 * One-argument callback that passes a possibly null preview id straight to the remote camera
 * session's previewVideo.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class PreviewCameraVideoAction(
    private val remoteCameraSession: RemoteCameraSession,
) : (String?) -> Unit {
    override operator fun invoke(previewId: String?) {
        remoteCameraSession.previewVideo(previewId)
    }
}
