package com.ixrotra.actionmoments.camera

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.RemoteCameraEntryStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Compose state holder of the camera dialog: which camera the phone is on, the camera's videos,
 * the selected and previewed video, the Wi-Fi join prompt, and the heartbeat that keeps the camera
 * awake. Every dialog flow (open, connect, discovery) runs under a generation number; opening,
 * connecting or dismissing starts a new generation, and results of an older one are dropped.
 */
class RemoteCameraSession internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val wifiAutoConnector: CameraWifiAutoConnector,
    private val credentialStore: CameraWifiCredentialStore,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val brandRouter: RemoteCameraBrandRouter,
    private val coordinator: RemoteCameraCoordinator,
    private val bleWifiAdaptersByMode: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter>,
    private val showToast: (String) -> Unit,
    /** (dedupe key, message, cooldown ms) */
    private val showToastThrottled: (Triple<String, String, Long>) -> Unit,
) {
    var dialogState: RemoteCameraDialogState by mutableStateOf(RemoteCameraDialogState())
        private set

    /** What the source picker's camera button shows. */
    var entryStatus: RemoteCameraEntryStatus by mutableStateOf(RemoteCameraEntryStatus.DISCONNECTED)
        private set

    /** The camera video handed to the analysis; null once a local video is picked. */
    var selectedVideoMetadata: CameraVideoItem? by mutableStateOf(null)
        private set

    /** Set when the user was sent to the system Wi-Fi settings; the dialog reopens on return. */
    var forceRefreshOnResume: Boolean by mutableStateOf(false)
        private set

    /** The Wi-Fi join waiting for the user's password or confirmation; null for none. */
    internal var passwordPromptState: RemoteCameraWifiConnectionPrompt? by mutableStateOf(null)
        private set

    internal var coordinatorState: RemoteCameraCoordinatorState by mutableStateOf(coordinator.resetState())
        private set

    /** The SSID a GoPro reported over BLE, so its hotspot counts as that GoPro once joined. */
    val coordinatorPendingGoProSsid: String?
        get() = coordinatorState.pendingGoProWifiSsid

    /**
     * The camera is kept awake while the dialog shows a connected camera, and, while the phone is
     * on a camera's Wi-Fi, as long as one of its videos is the analysed source (streamed,
     * downloaded or prefetched from it).
     */
    val shouldKeepAlive: Boolean
        get() = (dialogState.visible && dialogState.connectionState == RemoteCameraConnectionState.CONNECTED) ||
            (selectedVideoMetadata != null && entryStatus == RemoteCameraEntryStatus.CONNECTED)

    /** Asks the screen's permission launcher for the given permissions. */
    var requestWifiPermissions: (Array<String>) -> Unit = {}

    /** Starts the analysis of a camera video; installed by the screen while it is composed. */
    var onRequestRemoteAnalysis: (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit = { _, _ -> }

    internal val activity: Context
        get() = context

    internal val remoteCameraCoordinator: RemoteCameraCoordinator
        get() = coordinator

    /** The running BLE Wi-Fi access prefetch of each mode. */
    internal val bleAccessJobs: MutableMap<RemoteCameraConnectMode, Job?> = mutableMapOf()

    private var flowGeneration = 0L
    private var flowJob: Job? = null

    init {
        refreshEntryStatus(SupportedCameraWifiDetector.currentConnectedSsid(context))
    }

    internal fun isActiveFlow(gen: Long): Boolean = gen == flowGeneration

    internal fun setCoordinatorState(state: RemoteCameraCoordinatorState) {
        coordinatorState = state
    }

    /**
     * Opens (or reopens) the dialog. A recognised camera on the current Wi-Fi has its videos
     * listed at once; otherwise, or with [force] (the dialog's "other cameras"), nearby cameras are
     * searched until the dialog closes.
     */
    fun open(force: Boolean = false) {
        val gen = startFlow()
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
        dialogState = coordinator.buildInitialDialogState(currentSsid, coordinatorState, preferDiscoveryList = force)
        refreshEntryStatus(currentSsid)
        val missingPermissions = wifiAutoConnector.missingPermissions()
        if (missingPermissions.isNotEmpty()) {
            requestWifiPermissions(missingPermissions)
        }
        val connected = !force && brandRouter.isRecognizedConnectedCamera(currentSsid, coordinatorPendingGoProSsid)
        flowJob = scope.launch {
            if (connected) {
                val cameraName = brandRouter.cameraLabel(
                    brandRouter.resolveConnectedCameraName(currentSsid, coordinatorPendingGoProSsid),
                    currentSsid
                )
                loadVideos(gen, RemoteCameraVideoLoadRequest(currentSsid, cameraName))
            } else {
                runDiscovery(gen, preferDiscoveryList = force)
            }
        }
    }

    /** Closes the dialog and stops its flow, preview and prompt. */
    fun dismiss() {
        startFlow()
        passwordPromptState = null
        dialogState = buildRemoteCameraFinishedState()
    }

    /** Marks a listed video as the one to analyse; null clears the choice. */
    fun selectVideo(videoId: String?) {
        dialogState = dialogState.copy(selectedVideoId = videoId)
    }

    /** Plays a listed video in the dialog's preview; null stops the preview. */
    fun previewVideo(videoId: String?) {
        dialogState = dialogState.copy(playingVideoId = videoId)
    }

    /**
     * Hands the selected video to the analysis and closes the dialog. Nothing happens when no
     * listed video is selected.
     */
    fun analyzeCurrentVideo(analysisDepth: AnalysisDepth) {
        val state = dialogState
        val launch = buildRemoteCameraAnalysisLaunch(context, state, analysisDepth) ?: return
        val item = state.videos.firstOrNull { it.id == state.selectedVideoId }
        selectedVideoMetadata = item
        showToast(launch.toastMessage)
        dismiss()
        onRequestRemoteAnalysis(launch, item)
    }

    /** Forgets the camera video once another source is chosen. */
    fun clearSelectedRemoteVideo() {
        selectedVideoMetadata = null
    }

    fun consumeForceRefreshOnResume() {
        forceRefreshOnResume = false
    }

    /**
     * One keep-alive request to the camera the phone is on. A failure is only reported (throttled),
     * the next heartbeat tries again.
     */
    suspend fun runHeartbeatOnce() {
        if (!shouldKeepAlive) return
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
        try {
            brandRouter.sendHeartbeat(currentSsid, coordinatorPendingGoProSsid)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.w(LOG_TAG, "camera heartbeat failed", error)
            showToastThrottled(
                Triple(HEARTBEAT_TOAST_KEY, context.getString(R.string.camera_session_refresh_failed), HEARTBEAT_TOAST_COOLDOWN_MS)
            )
        }
    }

    /**
     * Re-reads the Wi-Fi the phone is on (e.g. back from the system settings) for the camera
     * button; an open dialog that still waits for a camera lists the videos of one just joined.
     */
    fun refreshConnectedCameraWifiState() {
        val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
        refreshEntryStatus(currentSsid)
        val state = dialogState
        if (state.visible && !state.loading && state.videos.isEmpty() && passwordPromptState == null &&
            brandRouter.isRecognizedConnectedCamera(currentSsid, coordinatorPendingGoProSsid)
        ) {
            open(force = false)
        }
    }

    /** Opens the system Wi-Fi panel (or settings) so the user can join the camera there. */
    fun openSystemWifiSettingsForCurrentDialog() {
        if (openSystemWifiSettings(context)) {
            forceRefreshOnResume = true
        } else {
            showToast(context.getString(R.string.camera_session_open_wifi_failed))
        }
    }

    // --- Wi-Fi join (connect option, password prompt) ---------------------------------------

    /**
     * Connects to a camera the dialog offered. A password read over BLE, saved or known for the
     * camera is tried first; without one, or when it fails, the password prompt asks for it.
     */
    internal fun connectRemembered(option: RemoteCameraConnectOption) {
        val gen = startFlow()
        flowJob = scope.launch {
            val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
            val result = try {
                coordinator.connectOption(option, currentSsid, dialogState, coordinatorState)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w(LOG_TAG, "connect option failed", error)
                if (isActiveFlow(gen)) showToast(context.getString(R.string.camera_session_connect_failed))
                return@launch
            }
            if (!isActiveFlow(gen)) return@launch
            setCoordinatorState(result.coordinatorState)
            result.dialogState?.let { dialogState = it }
            result.videoLoadRequest?.let { request ->
                loadVideos(gen, request)
                return@launch
            }
            val prompt = result.promptState ?: return@launch
            val remembered = resolveRememberedCameraWifiPassword(prompt, credentialStore)
            if (remembered == null) {
                passwordPromptState = prompt
            } else {
                runWifiJoin(gen, prompt, remembered.first, remembered.second)
            }
        }
    }

    fun updatePasswordDraft(password: String) {
        passwordPromptState = passwordPromptState?.copy(passwordDraft = password, errorMessage = null)
    }

    /** Joins the prompt's network with [password]; the prompt stays open with an error if it fails. */
    fun submitPasswordPrompt(password: String) {
        val prompt = passwordPromptState ?: return
        val gen = startFlow()
        flowJob = scope.launch { runWifiJoin(gen, prompt, password, CameraWifiPasswordSource.TYPED) }
    }

    fun cancelPasswordPrompt() {
        passwordPromptState = null
    }

    /** Leaves the prompt for the system Wi-Fi settings, to join the camera there. */
    fun useSystemWifiFromPasswordPrompt() {
        passwordPromptState = null
        openSystemWifiSettingsForCurrentDialog()
    }

    private suspend fun runWifiJoin(
        gen: Long,
        prompt: RemoteCameraWifiConnectionPrompt,
        password: String,
        source: CameraWifiPasswordSource,
    ) {
        if (source == CameraWifiPasswordSource.TYPED) {
            passwordPromptState = prompt.copy(isConnecting = true, errorMessage = null)
        }
        val result = joinCameraWifi(context, wifiAutoConnector, credentialStore, prompt, password, source)
        if (!isActiveFlow(gen)) return
        passwordPromptState = result.promptState
        val request = result.videoLoadRequest ?: return
        refreshEntryStatus(request.ssid)
        dialogState = buildRemoteCameraLoadingState(
            message = context.getString(R.string.camera_coord_connected_fetching, request.cameraName),
            connectionState = RemoteCameraConnectionState.CONNECTED,
            cameraDisplayName = request.cameraName
        )
        loadVideos(gen, request)
    }

    // --- dialog flows ------------------------------------------------------------------------

    private fun startFlow(): Long {
        flowJob?.cancel()
        flowJob = null
        bleAccessJobs.values.forEach { it?.cancel() }
        bleAccessJobs.clear()
        return ++flowGeneration
    }

    /** Lists the camera's videos, then fills in each one's duration and thumbnail. */
    private suspend fun loadVideos(gen: Long, request: RemoteCameraVideoLoadRequest) {
        val pendingGoProSsid = coordinatorPendingGoProSsid
        val result = try {
            Result.success(brandRouter.listVideos(request.ssid, pendingGoProSsid))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        if (!isActiveFlow(gen)) return
        dialogState = buildRemoteCameraVideoLoadState(
            context = context,
            result = result,
            cameraDisplayName = request.cameraName,
            hasUnsupportedCameraWifi = request.hasOtherUnsupportedCameras,
            currentKind = request.connectSourceKind
        )
        refreshEntryStatus(request.ssid)
        for (video in result.getOrNull().orEmpty()) {
            val enriched = try {
                brandRouter.enrichVideoMetadata(request.ssid, pendingGoProSsid, video)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                continue
            }
            if (!isActiveFlow(gen)) return
            dialogState = dialogState.copy(videos = dialogState.videos.map { if (it.id == enriched.id) enriched else it })
        }
    }

    /**
     * Searches nearby cameras while the dialog is open: each tick reads the Wi-Fi scan, refreshes
     * the BLE cameras and their prefetched Wi-Fi access, and shows what can be joined. A tick that
     * finds the phone on a recognised camera lists its videos and ends the search.
     */
    private suspend fun runDiscovery(gen: Long, preferDiscoveryList: Boolean) {
        while (isActiveFlow(gen)) {
            val now = System.currentTimeMillis()
            setCoordinatorState(coordinator.refreshBleDevicesIfNeeded(now, coordinatorState, BLE_SCAN_INTERVAL_MS))
            val currentSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
            val knownSsids = cameraKnowledgeStore.knownDirectSsids
            val scanSummary = readCameraWifiScanSummary(context, currentSsid) { ssid ->
                SupportedCameraWifiDetector.classifySsid(ssid, knownSsids)
            }
            setCoordinatorState(coordinator.refreshBleWaitingState(now, scanSummary, coordinatorState))
            launchBleAccessPrefetches(gen)
            val tick = coordinator.buildBrowserTickResult(scanSummary, coordinatorState, preferDiscoveryList, now)
            if (!isActiveFlow(gen)) return
            setCoordinatorState(tick.coordinatorState)
            dialogState = tick.dialogState
            refreshEntryStatus(currentSsid)
            tick.videoLoadRequest?.let { request ->
                loadVideos(gen, request)
                return
            }
            awaitDiscoveryScanResults()
            delay(DISCOVERY_TICK_MS)
        }
    }

    private fun launchBleAccessPrefetches(gen: Long) {
        val idleModes = bleWifiAdaptersByMode.keys.filter { bleAccessJobs[it]?.isActive != true }.toSet()
        for (request in coordinator.buildBlePrefetchRequests(coordinatorState, idleModes)) {
            val adapter = bleWifiAdaptersByMode[request.connectMode] ?: continue
            setCoordinatorState(coordinator.markBlePrefetchAttempt(coordinatorState, request))
            bleAccessJobs[request.connectMode] = scope.launch { runBleAccessPrefetch(gen, request, adapter) }
        }
    }

    private fun refreshEntryStatus(currentSsid: String?) {
        entryStatus = when {
            brandRouter.isRecognizedConnectedCamera(currentSsid, coordinatorPendingGoProSsid) -> RemoteCameraEntryStatus.CONNECTED
            dialogState.connectableCameras.isNotEmpty() -> RemoteCameraEntryStatus.CONNECTABLE
            else -> RemoteCameraEntryStatus.DISCONNECTED
        }
    }

    private companion object {
        const val LOG_TAG = "RemoteCameraSession"
        const val HEARTBEAT_TOAST_KEY = "camera-heartbeat"
        const val HEARTBEAT_TOAST_COOLDOWN_MS = 60_000L
        const val BLE_SCAN_INTERVAL_MS = 15_000L
        const val DISCOVERY_TICK_MS = 2_000L
    }
}
