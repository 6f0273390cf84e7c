package com.ixrotra.actionmoments

import android.net.Uri
import android.os.SystemClock
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import com.ixrotra.actionmoments.camera.CameraConnectionKnowledgeStore
import com.ixrotra.actionmoments.camera.CameraWifiAutoConnector
import com.ixrotra.actionmoments.camera.CameraWifiCredentialStore
import com.ixrotra.actionmoments.camera.GoProBleWifiProvisioner
import com.ixrotra.actionmoments.camera.GoProCameraRemoteService
import com.ixrotra.actionmoments.camera.GoProRemoteCameraBleAdapter
import com.ixrotra.actionmoments.camera.GoProRemoteCameraMediaAdapter
import com.ixrotra.actionmoments.camera.Insta360BleWifiProbe
import com.ixrotra.actionmoments.camera.Insta360CameraRemoteService
import com.ixrotra.actionmoments.camera.Insta360RemoteCameraBleAdapter
import com.ixrotra.actionmoments.camera.Insta360RemoteCameraMediaAdapter
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraCoordinator
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AudioTuningStore
import com.ixrotra.actionmoments.processing.BaselineScanner
import com.ixrotra.actionmoments.processing.ClipExporter
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PlaybackCache
import com.ixrotra.actionmoments.processing.PlaybackController
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.resolveClipPlaybackId
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.ui.templateDisplayNameRes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Hosts the single Compose screen. All screen state lives in AppScreen, and the effects and
 * callbacks are delegated to helper functions that receive the state holders.
 */
class MainActivity : ComponentActivity() {
    /**
     * Preference keys for values restored on the next launch. The stored values are enum constant
     * names, so renaming a constant makes an old stored value fall back to its default.
     */
    companion object {
        private const val KEY_ANALYSIS_DEPTH = "analysis_depth"
        private const val KEY_SELECTED_TEMPLATE = "selected_template"
    }
    /**
     * Owns every piece of screen state. Most helpers receive MutableState or snapshot-list holders
     * rather than values, so they read and write the live state instead of a copy taken at call
     * time.
     */
    @Composable
    private fun AppScreen(launchRequest: LaunchAnalysisRequest?) {
        val scope = rememberCoroutineScope()
        val audioTuningStore = remember { AudioTuningStore(this) }
        // Tuning is passed as a function rather than a value, so the scanner gets the store's
        // current tuning whenever it calls it, not the tuning at construction.
        val scanner = remember { BaselineScanner(this) { audioTuningStore.get() } }
        val scanUseCase = remember { ScanVideoUseCase(scanner) }
        val mergeCandidateClipsUseCase = remember { MergeCandidateClipsUseCase() }
        val mergeOverlappingClipsUseCase = remember { MergeOverlappingClipsUseCase() }
        val exporter = remember { ClipExporter(this) }
        val exportUseCase = remember { ExportSelectionUseCase(exporter) }
        val playbackController = remember { PlaybackController() }
// 统一播放器实例：只初始化一次
        val player = remember { PlaybackCache.buildPlayer(this) }
        val insta360RemoteCameraService = remember { Insta360CameraRemoteService(this) }
        val goProRemoteCameraService = remember { GoProCameraRemoteService(this) }
        val cameraWifiAutoConnector = remember { CameraWifiAutoConnector(this) }
        // Both services are remembered without keys, so in practice this list is built once per
        // composition lifetime.
        val remoteCameraMediaAdapters = remember(insta360RemoteCameraService, goProRemoteCameraService) {
            listOf(
                GoProRemoteCameraMediaAdapter(goProRemoteCameraService),
                Insta360RemoteCameraMediaAdapter(insta360RemoteCameraService)
            )
        }
        val goProBleWifiProvisioner = remember { GoProBleWifiProvisioner(this) }
        val insta360BleWifiProbe = remember { Insta360BleWifiProbe(this@MainActivity) }
        // Adapters are indexed by their connect mode. If two adapters reported the same mode,
        // associateBy would keep only the later one (Insta360).
        val remoteCameraBleAdaptersByMode = remember(goProBleWifiProvisioner, insta360BleWifiProbe) {
            listOf(
                GoProRemoteCameraBleAdapter(this@MainActivity, goProBleWifiProvisioner),
                Insta360RemoteCameraBleAdapter(this@MainActivity, insta360BleWifiProbe)
            ).associateBy { it.connectMode }
        }
        val selectedVideo = remember { mutableStateOf<Uri?>(null) }
        val analysisSourceVideo = remember { mutableStateOf<Uri?>(null) }
        val clips = remember { mutableStateListOf<CandidateClip>() }
        val nearMissClips = remember { mutableStateListOf<CandidateClip>() }
        val promotedNearMissIds = remember { mutableStateListOf<String>() }
        val baseAnalyzedClips = remember { mutableStateListOf<CandidateClip>() }
        val timelineScanSegments = remember { mutableStateListOf<TimelineScanSegment>() }
        val timelineNearMissSegments = remember { mutableStateListOf<TimelineSegment>() }
        val timelineSelectedSegments = remember { mutableStateListOf<TimelineSegment>() }
        val activeClipId = remember { mutableStateOf<String?>(null) }
        val playMode = remember { mutableStateOf(PlayMode.FULL) }
        val clipLoop = remember { mutableStateOf(true) }
        val isMuted = remember { mutableStateOf(false) }
        val scanning = remember { mutableStateOf(false) }
        val scanProgress = remember { mutableStateOf<Float?>(null) }
        val scanDiagnostics = remember { mutableStateOf<ClipRecallEngine.PipelineDiagnostics?>(null) }
        val downloadCoordinator = remember { RemoteDownloadCoordinator() }
        val analysisStartMs = remember { mutableLongStateOf(0L) } // 分析触发时间（用于耗时统计）
        val analysisDurationMs = remember { mutableLongStateOf(0L) } // 分析耗时（ms）
        val analysisJob = remember { mutableStateOf<Job?>(null) }
        val analysisStage = remember { mutableStateOf(AnalysisStage.IDLE) }
        val exporting = remember { mutableStateOf(false) }
        val exportProgress = remember { mutableStateOf<Float?>(null) }
        // 分析代次
        val scanRequestId = remember { mutableLongStateOf(0L) }
        // “全片”模式下用于恢复上一次时间点（见 PlayMode.FULL）
        val fullResumePositionMs = remember { mutableLongStateOf(0L) }

        val timelineFocusClipId = remember { mutableStateOf<String?>(null) }
        val nearMissExpanded = remember { mutableStateOf(false) }
        // 视频选择进行中标记
        val videoPickerInFlight = remember { mutableStateOf(false) }
        // This is a plain map, not snapshot state. Writing to it never triggers recomposition, and
        // it only lives as long as this composition.
        val analysisResultCache = remember { mutableMapOf<String, AnalysisResultCacheEntry>() }
        // 上一次分析相关 UI 操作的时间
        val lastAnalysisUiActionAtMs = remember { mutableLongStateOf(0L) }
        // Per-key time of the last shown throttled toast, on the elapsedRealtime clock. It is also
        // a plain map, so updates cause no recomposition.
        val recentToastAtMs = remember { mutableMapOf<String, Long>() }
        // These are Activity-scoped preferences (a file named after this Activity class), not the
        // app's default shared preferences.
        val prefs = remember { getPreferences(MODE_PRIVATE) }
        val cameraKnowledgeStore = remember { CameraConnectionKnowledgeStore(this) }
        val cameraWifiCredentialStore = remember { CameraWifiCredentialStore(this) }
        val remoteCameraBrandRouter = remember(cameraKnowledgeStore, remoteCameraMediaAdapters) {
            RemoteCameraBrandRouter(this, cameraKnowledgeStore, remoteCameraMediaAdapters)
        }
        val remoteCameraCoordinator = remember(cameraKnowledgeStore, remoteCameraBrandRouter, remoteCameraBleAdaptersByMode) {
            RemoteCameraCoordinator(
                context = this,
                cameraKnowledgeStore = cameraKnowledgeStore,
                brandRouter = remoteCameraBrandRouter,
                adaptersByMode = remoteCameraBleAdaptersByMode
            )
        }
        // Any key change builds a new session. Effects keyed on remoteCameraSession below then
        // dispose their old setup and run again against the new one.
        val remoteCameraSession = remember(
            cameraWifiAutoConnector,
            cameraWifiCredentialStore,
            cameraKnowledgeStore,
            remoteCameraBrandRouter,
            remoteCameraCoordinator,
            remoteCameraBleAdaptersByMode
        ) {
            RemoteCameraSession(
                context = this,
                scope = scope,
                wifiAutoConnector = cameraWifiAutoConnector,
                credentialStore = cameraWifiCredentialStore,
                cameraKnowledgeStore = cameraKnowledgeStore,
                brandRouter = remoteCameraBrandRouter,
                coordinator = remoteCameraCoordinator,
                bleWifiAdaptersByMode = remoteCameraBleAdaptersByMode,
                showToast = { message -> Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show() },
                showToastThrottled = { (dedupeKey, message, cooldownMs) ->
                    val now = SystemClock.elapsedRealtime()
                    val last = recentToastAtMs[dedupeKey] ?: Long.MIN_VALUE / 2
                    if (now - last >= cooldownMs) {
                        // The time is recorded only when a toast is actually shown, so the
                        // cooldown runs from the last visible toast. The missing-key default is
                        // Long.MIN_VALUE / 2, not Long.MIN_VALUE, so `now - last` cannot overflow
                        // to a negative number. That way the first toast for a key always shows.
                        recentToastAtMs[dedupeKey] = now
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        // The stored depth is parsed by enum name. A missing, unknown or stale value falls back to
        // FAST instead of throwing.
        val analysisDepth = remember {
            mutableStateOf(
                prefs.getString(KEY_ANALYSIS_DEPTH, "FAST")
                    ?.let { raw -> runCatching { AnalysisDepth.valueOf(raw) }.getOrNull() }
                    ?: AnalysisDepth.FAST
            )
        }
        // 采样模式默认 golden 递归
        val samplingMode = remember {
            // Sampling mode is not persisted. It starts as GOLDEN_RECURSIVE on every new
            // composition.
            mutableStateOf(SamplingMode.GOLDEN_RECURSIVE)
        }
        // Same fallback rule as the depth: an unparseable stored template becomes NEUTRAL.
        val selectedTemplate = remember {
            mutableStateOf(
                prefs.getString(KEY_SELECTED_TEMPLATE, "NEUTRAL")
                    ?.let { raw -> runCatching { PreferenceTemplateEngine.Template.valueOf(raw) }.getOrNull() }
                    ?: PreferenceTemplateEngine.Template.NEUTRAL
            )
        }
        val lastHandledLaunchToken = remember { mutableStateOf<Any?>(null) }
        val videoDurationMs = remember { mutableLongStateOf(0L) }
        val currentPositionMs = remember { mutableLongStateOf(0L) }
        // Assumed 16:9 until a real value is written. Anything below 1 is treated as portrait.
        val videoAspect = remember { mutableStateOf(16f / 9f) }
        val isPlayerPlaying = remember { mutableStateOf(false) }
        val overlayVisible = remember { mutableStateOf(true) }
        // A counter whose only job is to change. Bumping it relaunches the overlay effect even
        // when the other keys are unchanged.
        val overlayInteractionToken = remember { mutableStateOf(0) }
        // 采样预览控制器，与播放控制器分离
        val samplingPreview = remember { SamplingPreviewController() }

        // 生命周期恢复时用到的播放位置与播放状态
        val resumePlayerPositionMs = remember { mutableLongStateOf(0L) }
        val resumePlayerWasPlaying = remember { mutableStateOf(false) }

        // This creates a new list on every recomposition, with clips before near-misses. A lookup
        // by id therefore prefers a clip over a near-miss that shares the id.
        val playableClips = clips + nearMissClips
        // In CLIP mode the active clip can be a near-miss. Outside CLIP mode only retained clips
        // can be focused from the timeline.
        val activeClip = if (playMode.value == PlayMode.CLIP) {
            playableClips.firstOrNull { it.id == activeClipId.value }
        } else {
            clips.firstOrNull { it.id == timelineFocusClipId.value }
        }
        // Null when no clip is active, meaning there is no range to restrict playback to.
        val activeRange = activeClip?.let { it.startMs to it.endMs }

        // The timeline length is the longer of the reported duration and the furthest clip end.
        // For example, a duration of 0 (not yet known) with clips ending at 42000 gives 42000. The
        // 1L fallback applies only when there are no clips, keeping the result at least 1 in that
        // case.
        val totalMs = maxOf(videoDurationMs.longValue, playableClips.maxOfOrNull { it.endMs } ?: 1L)
        val resolvedClipPlaybackId = resolveClipPlaybackId(
            playMode = playMode.value,
            activeClipId = activeClipId.value,
            playableClips = playableClips,
            currentPositionMs = currentPositionMs.longValue
        )
        // Counts near-misses as well as retained clips.
        val visibleRetainedCandidateCount = clips.size + nearMissClips.size
        // Playback is locked for these four stages only. IDLE and any other stage leave the player
        // usable.
        val playbackLocked = analysisStage.value == AnalysisStage.CACHING ||
            analysisStage.value == AnalysisStage.LOADING_VIDEO ||
            analysisStage.value == AnalysisStage.INITIALIZING ||
            analysisStage.value == AnalysisStage.ANALYZING
        val selectedCount = clips.count { it.selected }
        // A clip whose end is before its start adds 0 rather than reducing the total. For example,
        // 5000..3000 contributes 0.
        val selectedDurationMs = clips.filter { it.selected }.sumOf { clip ->
            (clip.endMs - clip.startMs).coerceAtLeast(0L)
        }
        // all() returns true on an empty list, so the isNotEmpty check keeps "all selected" false
        // when there are no clips.
        val allSelected = clips.isNotEmpty() && clips.all { it.selected }
        val isPortraitPreview = selectedVideo.value != null && videoAspect.value < 1f
        // This builds "<versionName>.<HHmm of last update>". For example, an update at 14:37
        // appends ".1437", and a null versionName gives ".1437". Any failure while reading package
        // info yields an empty string.
        val appVersionName = remember {
            runCatching {
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val versionName = packageInfo.versionName ?: ""
                val updatedAt = SimpleDateFormat("HHmm", Locale.getDefault())
                    .format(Date(packageInfo.lastUpdateTime))
                "$versionName.$updatedAt"
            }.getOrDefault("")
        }
        val remoteCameraEntryStatus = remoteCameraSession.entryStatus
        val summarySelectedCountText = getString(R.string.summary_selected_count, selectedCount, clips.size)
        val summaryTotalDurationText = getString(R.string.summary_total_duration, formatMs(selectedDurationMs))
        val summaryPrimaryText = "$summarySelectedCountText · $summaryTotalDurationText"
        val selectedTemplateLabel = stringResource(templateDisplayNameRes(selectedTemplate.value))
        val qualityFilteredCount = scanDiagnostics.value?.qualityTaggedCount ?: 0
        // Zero until a scan has produced diagnostics. The count is the sum of quality-tagged and
        // duplicate-suppressed candidates.
        val skippedCandidateCount = qualityFilteredCount + (scanDiagnostics.value?.duplicateSuppressedCount ?: 0)

        // Rebuilt only when the uri, the remote metadata or the duration changes.
        val selectedSourceVideoInfo = remember(
            selectedVideo.value,
            remoteCameraSession.selectedVideoMetadata,
            videoDurationMs.longValue
        ) {
            buildSelectedSourceVideoInfo(
                context = this,
                selectedUri = selectedVideo.value,
                remoteMetadata = remoteCameraSession.selectedVideoMetadata,
                durationMs = videoDurationMs.longValue
            ) { ms ->
                formatMs(ms)
            }
        }
        // A negative sampleMs means there is no sampled frame, so no label is shown.
        val samplingPreviewLabel = if (samplingPreview.sampleMs >= 0L) {
            getString(R.string.sampling_frame_label, formatMs(samplingPreview.sampleMs))
        } else {
            null
        }

        val shouldKeepRemoteCameraAlive = remoteCameraSession.shouldKeepAlive

        // Keyed on the start time as well, so a new analysis restarts the clock even if scanning
        // never went false in between. While scanning, the elapsed time refreshes every 120 ms.
        // When scanning turns false, the effect relaunches and resets the duration to 0.
        LaunchedEffect(scanning.value, analysisStartMs.longValue) {
            if (!scanning.value) {
                analysisDurationMs.longValue = 0L
                return@LaunchedEffect
            }
            while (scanning.value) {
                analysisDurationMs.longValue = (SystemClock.elapsedRealtime() - analysisStartMs.longValue).coerceAtLeast(0L)
                delay(120L)
            }
            analysisDurationMs.longValue = (SystemClock.elapsedRealtime() - analysisStartMs.longValue).coerceAtLeast(0L)
        }

        // Turning scanning off also clears the sampling preview, so a stale sampled frame is not
        // left over from the last analysis.
        LaunchedEffect(scanning.value) {
            if (scanning.value) {
                // 分析期间保持屏幕常亮
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                samplingPreview.reset()
            }
        }

        // The helper attaches a listener to the shared player. Detaching it on dispose stops the
        // long-lived player from keeping callbacks into state of a disposed composition.
        DisposableEffect(player) {
            val listener = playerDisposableEffect(
                player = player,
                isPlayerPlaying = isPlayerPlaying,
                playbackController = playbackController,
                videoDurationMs = videoDurationMs,
                playMode = playMode,
                clipLoop = clipLoop,
                videoAspect = videoAspect
            )
            onDispose {
                PlaybackCache.detach(player, listener)
            }
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the selected video, so the lifecycle observer is replaced whenever the source
        // changes. The old observer is removed before the new one is added.
        DisposableEffect(lifecycleOwner, player, selectedVideo.value) {
            val lifecycleObserver = lifecycleDisposableEffect(
                lifecycleOwner = lifecycleOwner,
                selectedVideo = selectedVideo.value,
                player = player,
                remoteCameraSession = remoteCameraSession,
                resumePlayerPositionMs = resumePlayerPositionMs,
                resumePlayerWasPlaying = resumePlayerWasPlaying
            )
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            }
        }

        // A Unit key means this runs once for the life of this composition.
        LaunchedEffect(Unit) {
            remoteSessionEffect(remoteCameraSession)
        }

        LaunchedEffect(selectedVideo.value) {
            selectedVideoEffect(
                selectedVideo = selectedVideo.value,
                player = player,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                timelineScanSegments = timelineScanSegments,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                nearMissExpanded = nearMissExpanded,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                scanProgress = scanProgress,
                analysisStage = analysisStage,
                analysisDurationMs = analysisDurationMs,
                playMode = playMode,
                currentPositionMs = currentPositionMs,
                videoDurationMs = videoDurationMs,
                fullResumePositionMs = fullResumePositionMs,
                isPlayerPlaying = isPlayerPlaying,
                resumePlayerPositionMs = resumePlayerPositionMs,
                resumePlayerWasPlaying = resumePlayerWasPlaying
            )
        }

        // Only these four keys relaunch playback setup. playableClips and activeRange are the
        // values from the composition that launched the effect, so a change to the clip lists
        // alone does not relaunch it.
        LaunchedEffect(
            playMode.value,
            activeClipId.value,
            clipLoop.value,
            selectedVideo.value
        ) {
            playbackEffect(
                selectedVideo = selectedVideo.value,
                player = player,
                playableClips = playableClips,
                clips = clips,
                activeRange = activeRange,
                playbackController = playbackController,
                currentPositionMs = currentPositionMs,
                playMode = playMode,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                clipLoop = clipLoop
            )
        }

        LaunchedEffect(isMuted.value) {
            // Mute is a volume of 0 rather than a pause, so playback position and state are not
            // affected.
            player.volume = if (isMuted.value) 0f else 1f
        }

        // Relaunched only when the lock flips, not on every stage change within the locked set.
        LaunchedEffect(playbackLocked) {
            lockEffect(playbackLocked, player)
        }

        // Relaunched on play/pause, on any overlay interaction (a token bump) and on source
        // change.
        LaunchedEffect(isPlayerPlaying.value, overlayInteractionToken.value, selectedVideo.value) {
            overlayEffect(
                selectedVideo = selectedVideo.value,
                overlayVisible = overlayVisible,
                overlayInteractionToken = overlayInteractionToken,
                isPlayerPlaying = isPlayerPlaying.value
            )
        }

        val mediaPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            mediaPickerCallback(
                uri = uri,
                remoteCameraSession = remoteCameraSession,
                videoPickerInFlight = videoPickerInFlight,
                downloadCoordinator = downloadCoordinator,
                context = this,
                scanUseCase = scanUseCase,
                analysisResultCache = analysisResultCache,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                baseAnalyzedClips = baseAnalyzedClips,
                timelineScanSegments = timelineScanSegments,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                scope = scope,
                analysisDepth = analysisDepth,
                scanRequestId = scanRequestId,
                analysisStage = analysisStage,
                analysisJob = analysisJob,
                analysisStartMs = analysisStartMs,
                analysisDurationMs = analysisDurationMs,
                playMode = playMode,
                currentPositionMs = currentPositionMs,
                videoDurationMs = videoDurationMs,
                fullResumePositionMs = fullResumePositionMs,
                selectedVideo = selectedVideo,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                recentToastAtMs = recentToastAtMs,
                selectedTemplate = selectedTemplate,
                nearMissExpanded = nearMissExpanded,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                exportProgress = exportProgress,
                exporting = exporting,
                scanning = scanning,
                scanProgress = scanProgress,
                scanDiagnostics = scanDiagnostics,
                analysisSourceVideo = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                samplingPreview = samplingPreview,
                samplingMode = samplingMode
            )
        }
        val wifiPermissionLauncher = rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            wifiPermissionCallback(
                remoteCameraSession = remoteCameraSession,
                permissions = permissions
            )
        }

        // The helper returns its own cleanup, which runs when the session or launcher changes or
        // the screen leaves composition.
        DisposableEffect(remoteCameraSession, wifiPermissionLauncher) {
            val onDisposeAction = wifiDisposableEffect(
                remoteCameraSession = remoteCameraSession,
                wifiPermissionLauncher = wifiPermissionLauncher
            )
            onDispose(onDisposeAction)
        }

        // Keyed only on the session. The other arguments are state holders, so the helper reads
        // their current values rather than values captured when the effect started.
        DisposableEffect(remoteCameraSession) {
            val onDisposeAction = analysisDisposableEffect(
                remoteCameraSession = remoteCameraSession,
                analysisResultCache = analysisResultCache,
                analysisJob = analysisJob,
                scanning = scanning,
                downloadCoordinator = downloadCoordinator,
                scanRequestId = scanRequestId,
                analysisStage = analysisStage,
                analysisStartMs = analysisStartMs,
                analysisDurationMs = analysisDurationMs,
                timelineScanSegments = timelineScanSegments,
                context = this,
                scanUseCase = scanUseCase,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                baseAnalyzedClips = baseAnalyzedClips,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                scope = scope,
                analysisDepth = analysisDepth,
                playMode = playMode,
                currentPositionMs = currentPositionMs,
                videoDurationMs = videoDurationMs,
                fullResumePositionMs = fullResumePositionMs,
                selectedVideo = selectedVideo,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                recentToastAtMs = recentToastAtMs,
                selectedTemplate = selectedTemplate,
                nearMissExpanded = nearMissExpanded,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                exportProgress = exportProgress,
                exporting = exporting,
                scanProgress = scanProgress,
                scanDiagnostics = scanDiagnostics,
                analysisSourceVideo = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                samplingPreview = samplingPreview,
                samplingMode = samplingMode
            )
            onDispose(onDisposeAction)
        }

        // Relaunched when the session's forceRefreshOnResume value changes, as well as when the
        // lifecycle object changes.
        LaunchedEffect(lifecycleOwner.lifecycle, remoteCameraSession.forceRefreshOnResume) {
            remoteCameraLifecycleEffect(
                lifecycle = lifecycleOwner.lifecycle,
                remoteCameraSession = remoteCameraSession
            )
        }

        // Relaunched when keep-alive is toggled or the pending GoPro SSID changes.
        LaunchedEffect(lifecycleOwner.lifecycle, shouldKeepRemoteCameraAlive, remoteCameraSession.coordinatorPendingGoProSsid) {
            keepAliveEffect(
                shouldKeepRemoteCameraAlive = shouldKeepRemoteCameraAlive,
                lifecycleOwner = lifecycleOwner,
                remoteCameraSession = remoteCameraSession
            )
        }

        // 处理外部传入的分析启动请求
        LaunchedEffect(launchRequest) {
            // lastHandledLaunchToken is remembered outside this effect, so its value survives
            // relaunches caused by a new launchRequest.
            launchRequestEffect(
                launchRequest = launchRequest,
                remoteCameraSession = remoteCameraSession,
                lastHandledLaunchToken = lastHandledLaunchToken,
                context = this,
                prefs = prefs,
                analysisDepth = analysisDepth,
                samplingMode = samplingMode,
                selectedTemplate = selectedTemplate,
                downloadCoordinator = downloadCoordinator,
                scanUseCase = scanUseCase,
                analysisResultCache = analysisResultCache,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                baseAnalyzedClips = baseAnalyzedClips,
                timelineScanSegments = timelineScanSegments,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                scope = scope,
                scanRequestId = scanRequestId,
                analysisStage = analysisStage,
                analysisJob = analysisJob,
                analysisStartMs = analysisStartMs,
                analysisDurationMs = analysisDurationMs,
                playMode = playMode,
                currentPositionMs = currentPositionMs,
                videoDurationMs = videoDurationMs,
                fullResumePositionMs = fullResumePositionMs,
                selectedVideo = selectedVideo,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                recentToastAtMs = recentToastAtMs,
                nearMissExpanded = nearMissExpanded,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                exportProgress = exportProgress,
                exporting = exporting,
                scanning = scanning,
                scanProgress = scanProgress,
                scanDiagnostics = scanDiagnostics,
                analysisSourceVideo = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                samplingPreview = samplingPreview
            )
        }

        Scaffold(
            content = scaffoldContent(
                appVersionName = appVersionName,
                isPortraitPreview = isPortraitPreview,
                selectedVideo = selectedVideo.value,
                player = player,
                totalMs = totalMs,
                samplingPreview = samplingPreview,
                samplingPreviewLabel = samplingPreviewLabel,
                playbackLocked = playbackLocked,
                remoteCameraEntryStatus = remoteCameraEntryStatus,
                activeRange = activeRange,
                clips = clips,
                nearMissClips = nearMissClips,
                timelineScanSegments = timelineScanSegments,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                selectedTemplateLabel = selectedTemplateLabel,
                summaryPrimaryText = summaryPrimaryText,
                downloadCoordinator = downloadCoordinator,
                visibleRetainedCandidateCount = visibleRetainedCandidateCount,
                skippedCandidateCount = skippedCandidateCount,
                allSelected = allSelected,
                resolvedClipPlaybackId = resolvedClipPlaybackId,
                context = this,
                remoteCameraSession = remoteCameraSession,
                videoAspect = videoAspect,
                isPlayerPlaying = isPlayerPlaying,
                currentPositionMs = currentPositionMs,
                overlayVisible = overlayVisible,
                scanning = scanning,
                playMode = playMode,
                clipLoop = clipLoop,
                isMuted = isMuted,
                mediaPicker = mediaPicker,
                videoPickerInFlight = videoPickerInFlight,
                overlayInteractionToken = overlayInteractionToken,
                selectedVideoState = selectedVideo,
                fullResumePositionMs = fullResumePositionMs,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId,
                selectedSourceVideoInfo = selectedSourceVideoInfo,
                analysisStage = analysisStage,
                scanDiagnostics = scanDiagnostics,
                nearMissExpanded = nearMissExpanded,
                selectedTemplate = selectedTemplate,
                analysisDepth = analysisDepth,
                analysisDurationMs = analysisDurationMs,
                scanProgress = scanProgress,
                exporting = exporting,
                exportProgress = exportProgress,
                baseAnalyzedClips = baseAnalyzedClips,
                prefs = prefs,
                scanUseCase = scanUseCase,
                videoDurationMs = videoDurationMs,
                promotedNearMissIds = promotedNearMissIds,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                analysisResultCache = analysisResultCache,
                scope = scope,
                scanRequestId = scanRequestId,
                analysisJob = analysisJob,
                analysisStartMs = analysisStartMs,
                recentToastAtMs = recentToastAtMs,
                analysisSourceVideo = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                samplingMode = samplingMode,
                lastAnalysisUiActionAtMs = lastAnalysisUiActionAtMs,
                exportUseCase = exportUseCase
            )
        )
    }
}
