package com.ixrotra.actionmoments.camera

/**
 * One camera the dialog offers to connect to: a hotspot seen in the Wi-Fi scan, or a camera found
 * over BLE ([bleDeviceAddress] set) whose hotspot may not be up yet ([ssid] null).
 */
data class RemoteCameraConnectOption(
    val ssid: String?,
    val cameraDisplayName: String,
    val connectMode: RemoteCameraConnectMode,
    val bleDeviceAddress: String? = null,
    val bssid: String? = null,
    /** True when the hotspot asks for a password (WPA/WEP in the scan result). */
    val isSecureNetwork: Boolean = true,
    /** A line under the name, e.g. that the camera's hotspot is still awaited; null for none. */
    val statusMessage: String? = null,
)
