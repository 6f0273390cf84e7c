package com.ixrotra.actionmoments.camera

/**
 * The coordinator's memory between dialog ticks, held by the session and replaced by every
 * coordinator call that changes it.
 */
data class RemoteCameraCoordinatorState(
    /** SSID a GoPro reported over BLE, so its hotspot counts as that GoPro once joined. */
    val pendingGoProWifiSsid: String? = null,
    /** BLE devices from the last scan of each mode. */
    val cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>> = emptyMap(),
    /** Wi-Fi access read over BLE, per mode and device address. */
    val cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>> = emptyMap(),
    /** Addresses already given a background prefetch, per mode. */
    val attemptedBleAddressesByMode: Map<RemoteCameraConnectMode, Set<String>> = emptyMap(),
    /** Since when (ms) each BLE device has been waiting for its hotspot to show up, per mode. */
    val bleWaitingWifiSinceByMode: Map<RemoteCameraConnectMode, Map<String, Long>> = emptyMap(),
    val lastRemoteCameraBleScanRequestAtMs: Long = 0L,
)
