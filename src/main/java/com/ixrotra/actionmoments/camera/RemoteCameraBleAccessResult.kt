package com.ixrotra.actionmoments.camera

/**
 * What a BLE adapter learned about a camera's Wi-Fi. [ssid] is null when the camera reported no
 * hotspot; [missingWifiMessage] then says why.
 */
data class RemoteCameraBleAccessResult(
    val cameraName: String,
    val ssid: String?,
    val password: String? = null,
    val missingWifiMessage: String? = null,
)
