package com.ixrotra.actionmoments.camera

/**
 * How a connectable camera is reached. Only the BLE modes have a [RemoteCameraBleAdapter]; the
 * coordinator treats a mode without an adapter as a plain Wi-Fi join.
 */
enum class RemoteCameraConnectMode {
    /** Join the camera's hotspot with its SSID and a password, nothing over Bluetooth. */
    WIFI,

    /** Wake the GoPro's Wi-Fi access point over BLE and read its SSID and password there. */
    GOPRO_BLE_WAKE,

    /** Probe an Insta360 over BLE for the name of its hotspot. */
    INSTA360_BLE_PROBE,
}

/**
 * BLE modes whose nearby devices are listed while their hotspot has not shown up in the Wi-Fi scan
 * yet.
 */
val BLE_WAITING_MODES: List<RemoteCameraConnectMode> = listOf(
    RemoteCameraConnectMode.GOPRO_BLE_WAKE,
    RemoteCameraConnectMode.INSTA360_BLE_PROBE
)
