package com.ixrotra.actionmoments.camera

/**
 * A camera brand reached over Bluetooth LE before its Wi-Fi: finds nearby cameras and reads (or
 * wakes) their hotspot. Failures come back as a result without SSID, with the reason in
 * [RemoteCameraBleAccessResult.missingWifiMessage].
 */
interface RemoteCameraBleAdapter {
    val connectMode: RemoteCameraConnectMode

    /** Nearby cameras of this brand; empty when Bluetooth is off or not permitted. */
    suspend fun scanDevices(): List<RemoteCameraBleDevice>

    /** Connects to the camera at [address] and returns its hotspot SSID and password. */
    suspend fun fetchWifiAccess(address: String): RemoteCameraBleAccessResult

    /** The text shown while [fetchWifiAccess] runs for [cameraName]. */
    fun loadingMessage(cameraName: String): String
}
