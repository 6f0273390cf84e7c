package com.ixrotra.actionmoments.camera

/**
 * Everything the camera dialog shows. The defaults are the closed dialog.
 */
data class RemoteCameraDialogState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val videos: List<CameraVideoItem> = emptyList(),
    val selectedVideoId: String? = null,
    val playingVideoId: String? = null,
    val connectionState: RemoteCameraConnectionState = RemoteCameraConnectionState.DISCONNECTED,
    val cameraDisplayName: String? = null,
    val message: String? = null,
    val pendingTargetName: String? = null,
    val pendingTargetBssid: String? = null,
    val connectableCameras: List<RemoteCameraConnectOption> = emptyList(),
    val nearbyWifiCount: Int = 0,
    val nearbyCameraCount: Int = 0,
    val showScanningIndicator: Boolean = false,
    val showConnectionChecklist: Boolean = false,
    val requiresConnection: Boolean = false,
) {
    /**
     * The system Wi-Fi settings action is offered whenever a camera connection is still needed.
     */
    val showWifiAction: Boolean
        get() = requiresConnection
}
