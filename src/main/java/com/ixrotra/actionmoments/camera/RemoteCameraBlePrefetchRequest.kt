package com.ixrotra.actionmoments.camera

/**
 * One BLE device whose Wi-Fi access is read ahead of a tap, in the background.
 */
data class RemoteCameraBlePrefetchRequest(
    val connectMode: RemoteCameraConnectMode,
    val device: RemoteCameraBleDevice,
)

/**
 * Picks at most one device per active mode: the first scanned device of that mode that has not
 * been tried yet. Modes outside [activeModes] (e.g. one whose prefetch is still running) get none.
 */
fun selectRemoteCameraBlePrefetchRequests(
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    attemptedBleAddressesByMode: Map<RemoteCameraConnectMode, Set<String>>,
    activeModes: Set<RemoteCameraConnectMode>
): List<RemoteCameraBlePrefetchRequest> =
    activeModes.mapNotNull { mode ->
        val attempted = attemptedBleAddressesByMode[mode].orEmpty()
        cachedBleDevicesByMode[mode].orEmpty()
            .firstOrNull { it.address !in attempted }
            ?.let { RemoteCameraBlePrefetchRequest(mode, it) }
    }
