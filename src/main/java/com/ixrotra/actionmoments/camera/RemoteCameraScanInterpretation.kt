package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

/** At most this many cameras from one scan are offered. */
internal const val MAX_CONNECTABLE_CAMERAS = 3

/** How long a BLE camera's hotspot is awaited before the option says it was not found. */
internal const val BLE_HOTSPOT_WAIT_MS = 30_000L

/**
 * What one Wi-Fi scan means for the dialog: whether the phone is already on a camera, and which
 * camera hotspots can be joined.
 */
data class RemoteCameraScanInterpretation(
    val currentSsid: String?,
    val currentKind: CameraWifiKind?,
    val currentKnownConnection: CameraConnectionKnowledgeStore.KnownConnection?,
    val pendingGoProWifiSsid: String?,
    /** Joinable camera hotspots other than the current network, strongest first, at most three. */
    val limitedConnectableCameras: List<RemoteCameraConnectOption>,
) {
    /** Name of the first joinable camera, for the dialog's heading. */
    val connectableCameraName: String?
        get() = limitedConnectableCameras.firstOrNull()?.cameraDisplayName

    /**
     * True when the current network is a camera: one that served a list before, the SSID a
     * GoPro reported over BLE, or a supported camera's SSID pattern.
     */
    fun isConnectedToRecognizedCamera(): Boolean {
        if (currentSsid == null) return false
        return currentKnownConnection != null ||
            pendingGoProWifiSsid.equals(currentSsid, ignoreCase = true) ||
            currentKind == CameraWifiKind.DIRECT_SUPPORTED
    }
}

/**
 * Turns a scan into connect options. A hotspot whose SSID a BLE camera reported is offered
 * through that BLE mode and device, so the password read over BLE is used; any other supported
 * hotspot is a plain Wi-Fi option.
 */
fun interpretRemoteCameraScan(
    scanSummary: CameraWifiScanSummary,
    currentKnownConnection: CameraConnectionKnowledgeStore.KnownConnection?,
    pendingGoProWifiSsid: String?,
    cachedBleDevicesByMode: Map<RemoteCameraConnectMode, List<RemoteCameraBleDevice>>,
    cachedBleAccessResultsByMode: Map<RemoteCameraConnectMode, Map<String, RemoteCameraBleAccessResult>>
): RemoteCameraScanInterpretation {
    // Reported SSID (lower case) -> the BLE mode, device and access that named it; first one wins.
    val bleBySsid = buildMap<String, Triple<RemoteCameraConnectMode, RemoteCameraBleDevice, RemoteCameraBleAccessResult>> {
        for ((mode, devices) in cachedBleDevicesByMode) {
            for (device in devices) {
                val access = cachedBleAccessResultsByMode[mode]?.get(device.address) ?: continue
                val ssid = access.ssid?.takeIf { it.isNotBlank() } ?: continue
                if (!containsKey(ssid.lowercase())) put(ssid.lowercase(), Triple(mode, device, access))
            }
        }
    }
    val options = scanSummary.cameraNetworks
        .filter { network ->
            network.kind == CameraWifiKind.DIRECT_SUPPORTED &&
                !network.ssid.equals(scanSummary.currentSsid, ignoreCase = true)
        }
        .map { network ->
            val ble = bleBySsid[network.ssid.lowercase()]
            RemoteCameraConnectOption(
                ssid = network.ssid,
                cameraDisplayName = ble?.third?.cameraName
                    ?: SupportedCameraWifiDetector.cameraDisplayName(network.ssid)
                    ?: network.ssid,
                connectMode = ble?.first ?: RemoteCameraConnectMode.WIFI,
                bleDeviceAddress = ble?.second?.address,
                bssid = network.bssid,
                isSecureNetwork = network.isSecureNetwork
            )
        }
    return RemoteCameraScanInterpretation(
        currentSsid = scanSummary.currentSsid,
        currentKind = scanSummary.currentKind,
        currentKnownConnection = currentKnownConnection,
        pendingGoProWifiSsid = pendingGoProWifiSsid,
        limitedConnectableCameras = options.take(MAX_CONNECTABLE_CAMERAS)
    )
}

/**
 * Options for BLE cameras still waiting for their hotspot (see
 * RemoteCameraCoordinator.refreshBleWaitingState). Each says whether the hotspot is still
 * awaited or, after [BLE_HOTSPOT_WAIT_MS], was not found; tapping one goes over BLE.
 */
fun buildWaitingBleOptions(
    context: Context,
    scanSummary: CameraWifiScanSummary,
    state: RemoteCameraCoordinatorState,
    now: Long
): List<RemoteCameraConnectOption> =
    BLE_WAITING_MODES.flatMap { mode ->
        val waitingSince = state.bleWaitingWifiSinceByMode[mode].orEmpty()
        state.cachedBleDevicesByMode[mode].orEmpty()
            .filter { it.address in waitingSince }
            .mapNotNull { device ->
                val accessResult = state.cachedBleAccessResultsByMode[mode]?.get(device.address)
                val option = RemoteCameraConnectOption(
                    ssid = accessResult?.ssid,
                    cameraDisplayName = accessResult?.cameraName ?: device.name,
                    connectMode = mode,
                    bleDeviceAddress = device.address
                )
                // The scan may be newer than the waiting state; a hotspot that showed up meanwhile
                // is offered by the scan itself.
                if (bleHotspotAlreadyVisible(mode, option, accessResult?.ssid, scanSummary)) {
                    return@mapNotNull null
                }
                val waitedMs = now - waitingSince.getValue(device.address)
                option.copy(
                    statusMessage = context.getString(
                        if (waitedMs < BLE_HOTSPOT_WAIT_MS) {
                            R.string.camera_coord_hotspot_waiting
                        } else {
                            R.string.camera_coord_hotspot_missing
                        }
                    )
                )
            }
    }

/**
 * Whether a BLE camera's hotspot is already in the scan (or is the current network). The SSID
 * read over BLE is used first, then the option's. Without any SSID only an Insta360 can be
 * matched, since its hotspot is named after the camera.
 */
fun bleHotspotAlreadyVisible(
    connectMode: RemoteCameraConnectMode,
    option: RemoteCameraConnectOption,
    accessResultSsid: String?,
    scanSummary: CameraWifiScanSummary
): Boolean {
    val knownSsid = (accessResultSsid ?: option.ssid)?.takeIf { it.isNotBlank() }
    val candidates = if (knownSsid != null) {
        listOf(knownSsid)
    } else if (connectMode == RemoteCameraConnectMode.INSTA360_BLE_PROBE) {
        buildRemoteCameraPromptSsids(connectMode, option.cameraDisplayName)
    } else {
        emptyList()
    }
    return candidates.any { ssid ->
        ssid.equals(scanSummary.currentSsid, ignoreCase = true) ||
            scanSummary.cameraNetworks.any { it.ssid.equals(ssid, ignoreCase = true) }
    }
}

/**
 * The SSIDs the password prompt offers for a camera. An Insta360 reports its camera name, and its
 * hotspot is that name with ".OSC" appended, so both are offered, the hotspot name first.
 */
fun buildRemoteCameraPromptSsids(
    connectMode: RemoteCameraConnectMode,
    candidateSsid: String?
): List<String> {
    val ssid = candidateSsid?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
    return if (connectMode == RemoteCameraConnectMode.INSTA360_BLE_PROBE && !ssid.endsWith(".OSC", ignoreCase = true)) {
        listOf("$ssid.OSC", ssid)
    } else {
        listOf(ssid)
    }
}
