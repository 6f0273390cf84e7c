/*
 * No-op remote analysis callback; RemoteAnalysisDisposer assigns it so the session stops reaching
 * a disposed handler.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraAnalysisLaunch

internal object ClearRemoteAnalysisCallback : (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit {
    override fun invoke(launch: RemoteCameraAnalysisLaunch, item: CameraVideoItem?) = Unit
}
