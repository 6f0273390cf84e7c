/*
 * Turns Wi-Fi scan summaries, BLE scan results and cached BLE access results into remote-camera
 * dialog states, Wi-Fi connection prompts and video load requests. The coordinator keeps no
 * per-session data of its own. Each method takes a RemoteCameraCoordinatorState and returns either
 * that same object or a copy, so callers must keep the returned state and pass it to the next
 * call. BLE data flows in stages. refreshBleDevicesIfNeeded fills the device cache,
 * buildBlePrefetchRequests and markBlePrefetchAttempt pick devices to query, and
 * rememberBleAccessResult stores their answers. refreshBleWaitingState and buildBrowserTickResult
 * then turn that cache into what the dialog shows, while connectOption handles a chosen entry.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

/**
 * The adapter map decides which connect modes go through BLE; a mode with no adapter is treated by
 * connectOption as a plain Wi-Fi camera.
 */
internal class RemoteCameraCoordinator(
    context: Context,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraBleAdaptersByMode: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter>
) {
    /**
     * Used only for string resources and the message builders, so the coordinator holds the
     * application-wide context rather than whatever context was passed in.
     */
    private val appContext = context.applicationContext

    /**
     * A fresh default state drops every cached BLE device, access result, attempted address and
     * pending GoPro SSID.
     */
    fun resetState(): RemoteCameraCoordinatorState = RemoteCameraCoordinatorState()

    /**
     * Chooses the first dialog shown, before any scan result exists: a scanning list, a loading
     * state for a recognized camera, or a scan prompt with the checklist.
     */
    fun buildInitialDialogState(
        currentConnectedSsid: String?,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false
    ): RemoteCameraDialogState {
        // This check runs before any SSID check, so even a phone already on a camera network shows
        // the plain scanning state without a checklist.
        if (preferDiscoveryList) {
            return buildRemoteCameraDisconnectedState(
                message = appContext.getString(R.string.camera_coord_scanning),
                showScanningIndicator = true,
                showConnectionChecklist = false
            )
        }
        // The pending GoPro SSID is passed along so a camera whose SSID was learned over BLE can
        // be recognized before the scan confirms it.
        val initialConnectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            currentSsid = currentConnectedSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid
        )
        return if (remoteCameraBrandRouter.isRecognizedConnectedCamera(currentConnectedSsid, state.pendingGoProWifiSsid)) {
            buildRemoteCameraLoadingState(
                message = appContext.getString(
                    R.string.camera_coord_connected_fetching,
                    remoteCameraBrandRouter.cameraLabel(initialConnectedCameraName, currentConnectedSsid)
                ),
                connectionState = RemoteCameraConnectionState.CONNECTED,
                cameraDisplayName = remoteCameraBrandRouter.cameraLabel(initialConnectedCameraName, currentConnectedSsid)
            )
        } else {
            // The count is 0 because no scan has run yet at this point.
            buildRemoteCameraDisconnectedState(
                message = buildRemoteCameraScanMessage(appContext, 0),
                showScanningIndicator = true,
                showConnectionChecklist = true
            )
        }
    }

    /**
     * Handles a picked camera entry in one of three ways: fetch videos directly, prompt to join
     * Wi-Fi, or query the camera over BLE for its Wi-Fi credentials first.
     */
    suspend fun connectOption(
        option: RemoteCameraConnectOption,
        currentConnectedSsid: String?,
        currentDialogState: RemoteCameraDialogState,
        state: RemoteCameraCoordinatorState
    ): RemoteCameraConnectResult {
        // A missing adapter marks the option as Wi-Fi only; no BLE access is attempted on that
        // path.
        val bleAdapter = remoteCameraBleAdaptersByMode[option.connectMode]
        if (bleAdapter == null) {
            // Without an SSID there is nothing to connect to, so the unchanged state is returned
            // with no dialog change.
            val ssid = option.ssid ?: return RemoteCameraConnectResult(coordinatorState = state)
            // The match ignores case, so "MyCam" and "mycam" count as already connected, and a
            // null current SSID never matches.
            return if (currentConnectedSsid.equals(ssid, ignoreCase = true)) {
                RemoteCameraConnectResult(
                    coordinatorState = state,
                    dialogState = buildRemoteCameraLoadingState(
                        message = appContext.getString(R.string.camera_coord_fetching),
                        connectionState = RemoteCameraConnectionState.CONNECTED,
                        cameraDisplayName = option.cameraDisplayName
                    ),
                    videoLoadRequest = RemoteCameraVideoLoadRequest(ssid, option.cameraDisplayName)
                )
            } else {
                RemoteCameraConnectResult(
                    coordinatorState = state,
                    promptState = RemoteCameraWifiConnectionPrompt(
                        cameraName = option.cameraDisplayName,
                        initialSsid = ssid,
                        ssidOptions = listOf(ssid),
                        bssid = option.bssid,
                        isSecureNetwork = option.isSecureNetwork
                    )
                )
            }
        }

        // This loading state is only used when BLE supplies an SSID; the failure path replaces it
        // with a disconnected state.
        val loadingState = buildRemoteCameraLoadingState(
            message = bleAdapter.loadingMessage(option.cameraDisplayName),
            connectionState = RemoteCameraConnectionState.CONNECTABLE,
            cameraDisplayName = option.cameraDisplayName
        )
        // A cached result for this mode and address skips the BLE round trip. With no cached
        // result and a null address, error throws IllegalStateException.
        val accessResult = state.cachedBleAccessResultsByMode[option.connectMode]?.get(option.bleDeviceAddress)
            ?: bleAdapter.fetchWifiAccess(option.bleDeviceAddress ?: error("missing BLE address"))
        // The result is stored even when it has no SSID, so a repeat tap reuses it instead of
        // querying the camera again.
        val updatedState = rememberBleAccessResult(
            state = state,
            connectMode = option.connectMode,
            deviceAddress = option.bleDeviceAddress,
            accessResult = accessResult
        )
        return if (!accessResult.ssid.isNullOrBlank()) {
            // The option's own SSID takes priority over the one reported over BLE.
            val promptSsids = buildRemoteCameraPromptSsids(
                connectMode = option.connectMode,
                candidateSsid = option.ssid ?: accessResult.ssid
            )
            RemoteCameraConnectResult(
                coordinatorState = updatedState,
                dialogState = loadingState,
                promptState = RemoteCameraWifiConnectionPrompt(
                    cameraName = accessResult.cameraName,
                    initialSsid = promptSsids.firstOrNull(),
                    ssidOptions = promptSsids,
                    initialPassword = accessResult.password,
                    bssid = option.bssid,
                    isSecureNetwork = option.isSecureNetwork && accessResult.password.isNullOrBlank()
                )
            )
        } else {
            // The nearby counts are copied from the current dialog so the failure message does not
            // reset them.
            RemoteCameraConnectResult(
                coordinatorState = updatedState,
                dialogState = buildRemoteCameraDisconnectedState(
                    message = accessResult.missingWifiMessage
                        ?: appContext.getString(R.string.camera_coord_ble_no_wifi, accessResult.cameraName),
                    nearbyWifiCount = currentDialogState.nearbyWifiCount,
                    nearbyCameraCount = currentDialogState.nearbyCameraCount,
                    showScanningIndicator = false,
                    showConnectionChecklist = false
                )
            )
        }
    }

    /**
     * Throttles BLE scans. With last request at 10_000, interval 5_000 and now 14_000, 4_000 <
     * 5_000 returns the state unchanged; at now 15_000 all adapters scan.
     */
    suspend fun refreshBleDevicesIfNeeded(
        now: Long,
        state: RemoteCameraCoordinatorState,
        bleScanIntervalMs: Long
    ): RemoteCameraCoordinatorState {
        if (now - state.lastRemoteCameraBleScanRequestAtMs < bleScanIntervalMs) {
            return state
        }
        // Adapters are scanned one after another inside associate. If two adapters report the same
        // mode, the later one's list wins.
        val newBleDevicesByMode = remoteCameraBleAdaptersByMode.values.associate { adapter ->
            adapter.connectMode to adapter.scanDevices()
        }
        // Map plus replaces the lists of scanned modes, even with an empty list, and keeps other
        // modes' cached lists untouched.
        return state.copy(
            lastRemoteCameraBleScanRequestAtMs = now,
            cachedBleDevicesByMode = state.cachedBleDevicesByMode + newBleDevicesByMode
        )
    }

    /**
     * Selection happens in selectRemoteCameraBlePrefetchRequests; this method only feeds it the
     * device cache and the attempted addresses held in the state.
     */
    fun buildBlePrefetchRequests(
        state: RemoteCameraCoordinatorState,
        activeModes: Set<RemoteCameraConnectMode>
    ): List<RemoteCameraBlePrefetchRequest> =
        selectRemoteCameraBlePrefetchRequests(
            cachedBleDevicesByMode = state.cachedBleDevicesByMode,
            attemptedBleAddressesByMode = state.attemptedBleAddressesByMode,
            activeModes = activeModes
        )

    fun markBlePrefetchAttempt(
        state: RemoteCameraCoordinatorState,
        request: RemoteCameraBlePrefetchRequest
    ): RemoteCameraCoordinatorState {
        // Adds the request's address under its own mode and keeps the attempted addresses of every
        // other mode.
        val attemptedByMode = state.attemptedBleAddressesByMode[request.connectMode].orEmpty()
        return state.copy(
            attemptedBleAddressesByMode = state.attemptedBleAddressesByMode +
                (request.connectMode to attemptedByMode + request.device.address)
        )
    }

    /**
     * Records, per waiting mode, since when each tracked BLE device's hotspot has been missing
     * from the Wi-Fi scan.
     */
    fun refreshBleWaitingState(
        now: Long,
        scanSummary: CameraWifiScanSummary,
        state: RemoteCameraCoordinatorState
    ): RemoteCameraCoordinatorState {
        val updatedByMode = BLE_WAITING_MODES.associateWith { mode ->
            val oldEntries = state.bleWaitingWifiSinceByMode[mode].orEmpty()
            val devices = state.cachedBleDevicesByMode[mode].orEmpty()
            // Only the first two devices of each mode are tracked while waiting for their hotspot.
            buildMap<String, Long> {
                for (device in devices.take(2)) {
                    val accessResult = state.cachedBleAccessResultsByMode[mode]?.get(device.address)
                    val option = RemoteCameraConnectOption(
                        ssid = accessResult?.ssid,
                        cameraDisplayName = accessResult?.cameraName ?: device.name,
                        connectMode = mode,
                        bleDeviceAddress = device.address
                    )
                    // A device whose hotspot is visible is left out of the map, so its waiting
                    // time starts over if the hotspot disappears again.
                    val alreadyVisible = bleHotspotAlreadyVisible(
                        connectMode = mode,
                        option = option,
                        accessResultSsid = accessResult?.ssid,
                        scanSummary = scanSummary
                    )
                    if (!alreadyVisible) {
                        // The earlier timestamp is kept, so with an old entry of 1_000 and now
                        // 4_000 the entry stays 1_000 and the wait counts from the first miss.
                        put(device.address, oldEntries[device.address] ?: now)
                    }
                }
            }
        }
        // Empty per-mode maps are dropped so an unchanged result compares equal to the stored map,
        // and the same state object is then returned.
        val normalized = updatedByMode.filterValues { it.isNotEmpty() }
        if (normalized == state.bleWaitingWifiSinceByMode) {
            return state
        }
        return state.copy(bleWaitingWifiSinceByMode = normalized)
    }

    /**
     * Stores a BLE access result under its mode and device address, replacing any earlier result
     * for that address.
     */
    fun rememberBleAccessResult(
        state: RemoteCameraCoordinatorState,
        connectMode: RemoteCameraConnectMode,
        deviceAddress: String?,
        accessResult: RemoteCameraBleAccessResult
    ): RemoteCameraCoordinatorState {
        // Without an address there is no cache key, so nothing is stored.
        if (deviceAddress == null) {
            return state
        }
        val updatedAccessResultsByMode = state.cachedBleAccessResultsByMode + (
            connectMode to state.cachedBleAccessResultsByMode[connectMode].orEmpty()
                .plus(deviceAddress to accessResult)
            )
        return state.copy(
            cachedBleAccessResultsByMode = updatedAccessResultsByMode,
            pendingGoProWifiSsid = if (connectMode == RemoteCameraConnectMode.GOPRO_BLE_WAKE) {
                accessResult.ssid.takeIf { !it.isNullOrBlank() } ?: state.pendingGoProWifiSsid
            } else {
                state.pendingGoProWifiSsid
            }
        )
    }

    /**
     * Builds the dialog for one scan summary. The coordinator state is returned unchanged on every
     * path; only the dialog and video request vary.
     */
    fun buildBrowserTickResult(
        scanSummary: CameraWifiScanSummary,
        state: RemoteCameraCoordinatorState,
        preferDiscoveryList: Boolean = false,
        now: Long = System.currentTimeMillis()
    ): RemoteCameraBrowserTickResult {
        // The stored connection knowledge for the current SSID, if any, feeds the scan
        // interpretation along with the BLE caches.
        val scanInterpretation = interpretRemoteCameraScan(
            scanSummary = scanSummary,
            currentKnownConnection = cameraKnowledgeStore.findBySsid(scanSummary.currentSsid),
            pendingGoProWifiSsid = state.pendingGoProWifiSsid,
            cachedBleDevicesByMode = state.cachedBleDevicesByMode,
            cachedBleAccessResultsByMode = state.cachedBleAccessResultsByMode
        )
        val connectedCameraName = remoteCameraBrandRouter.resolveConnectedCameraName(
            currentSsid = scanSummary.currentSsid,
            pendingGoProWifiSsid = state.pendingGoProWifiSsid
        )
        val connectedLabel = remoteCameraBrandRouter.cameraLabel(connectedCameraName, scanSummary.currentSsid)
        // Devices still waiting for their hotspot become extra list entries, built from the state
        // and the given time.
        val waitingBleOptions = buildWaitingBleOptions(appContext, scanSummary, state, now)
        return when {
            // Being connected to a recognized camera goes straight to loading videos, unless the
            // caller asked for the discovery list.
            scanInterpretation.isConnectedToRecognizedCamera() && !preferDiscoveryList ->
                RemoteCameraBrowserTickResult(
                    coordinatorState = state,
                    dialogState = buildRemoteCameraLoadingState(
                        message = appContext.getString(R.string.camera_coord_connected_fetching, connectedLabel),
                        connectionState = RemoteCameraConnectionState.CONNECTED,
                        cameraDisplayName = connectedLabel
                    ),
                    videoLoadRequest = RemoteCameraVideoLoadRequest(
                        ssid = scanSummary.currentSsid,
                        cameraName = connectedLabel,
                        hasOtherUnsupportedCameras = scanSummary.hasUnsupportedCameraWifi,
                        connectSourceKind = scanSummary.currentKind
                    )
                )

            else -> {
                // Wi-Fi connectable cameras come first, so any cap at MAX_CONNECTABLE_CAMERAS
                // trims waiting BLE entries before Wi-Fi ones.
                val displayOptions = (scanInterpretation.limitedConnectableCameras + waitingBleOptions)
                    .take(MAX_CONNECTABLE_CAMERAS)
                RemoteCameraBrowserTickResult(
                    coordinatorState = state,
                    dialogState = when {
                        // A non-empty list wins over every other state, including a recognized
                        // connection when the discovery list is preferred.
                        displayOptions.isNotEmpty() -> buildRemoteCameraConnectableState(
                            cameraDisplayName = scanInterpretation.connectableCameraName,
                            connectableCameras = displayOptions,
                            nearbyWifiCount = scanSummary.nearbyWifiCount
                        )

                        // Reached only when the discovery list is preferred, the phone is on a
                        // recognized camera and nothing is listed: the dialog says to stay
                        // connected and keeps scanning.
                        preferDiscoveryList && scanInterpretation.isConnectedToRecognizedCamera() -> {
                            buildRemoteCameraDisconnectedState(
                                message = appContext.getString(R.string.camera_coord_keep_connected, connectedLabel),
                                nearbyWifiCount = scanSummary.nearbyWifiCount,
                                nearbyCameraCount = scanSummary.nearbyCameraCount,
                                showScanningIndicator = true,
                                showConnectionChecklist = false
                            )
                        }

                        else -> buildRemoteCameraDisconnectedState(
                            message = buildRemoteCameraScanMessage(appContext, scanSummary.nearbyCameraCount),
                            nearbyWifiCount = scanSummary.nearbyWifiCount,
                            nearbyCameraCount = scanSummary.nearbyCameraCount,
                            showScanningIndicator = true,
                            showConnectionChecklist = true
                        )
                    }
                )
            }
        }
    }
}
