package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

/**
 * Same Wi-Fi refresh as on lifecycle start, callable from a coroutine.
 */
internal suspend fun appScreenRefreshWifi(remoteCameraSession: RemoteCameraSession) {
    remoteCameraSession.refreshConnectedCameraWifiState()
}
