package com.ixrotra.actionmoments.camera

/**
 * Asks the session to list the videos of the camera on [ssid]. The last two fields feed
 * buildRemoteCameraVideoLoadState when the listing fails.
 */
data class RemoteCameraVideoLoadRequest(
    val ssid: String?,
    val cameraName: String,
    val hasOtherUnsupportedCameras: Boolean = false,
    val connectSourceKind: CameraWifiKind? = null,
)
