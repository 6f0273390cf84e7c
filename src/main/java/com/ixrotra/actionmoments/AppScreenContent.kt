package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraDialog
import com.ixrotra.actionmoments.camera.RemoteCameraPasswordDialog
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.PreviewWorkspaceSection
import com.ixrotra.actionmoments.ui.bgDark
import com.ixrotra.actionmoments.ui.bgLight
import com.ixrotra.actionmoments.ui.CandidateWorkspaceCallbacks
import com.ixrotra.actionmoments.ui.CandidateWorkspaceFormatters
import com.ixrotra.actionmoments.ui.CandidateWorkspaceSection
import com.ixrotra.actionmoments.ui.CandidateWorkspaceUiState
import com.ixrotra.actionmoments.ui.LandscapeBrandBanner
import com.ixrotra.actionmoments.ui.RemoteCameraEntryStatus
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.ui.SourceVideoInfoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.ranges.coerceIn

// AppScreenContent: 应用主屏幕的 Compose 内容实现。
// 依次组合品牌横幅、视频预览区、候选片段工作区以及远程相机相关对话框，
// 并把用户的交互转发给具体的业务流程。
@Composable
internal fun AppScreenContent(
    innerPadding: PaddingValues,
    appVersionName: String,
    isPortraitPreview: Boolean,
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    totalMs: Long,
    samplingPreview: SamplingPreviewController,
    samplingPreviewLabel: String,
    playbackLocked: Boolean,
    remoteCameraEntryStatus: RemoteCameraEntryStatus,
    activeRange: Pair<Long, Long>?,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    selectedTemplateLabel: String,
    summaryPrimaryText: String,
    downloadCoordinator: RemoteDownloadCoordinator,
    visibleRetainedCandidateCount: Int,
    skippedCandidateCount: Int,
    allSelected: Boolean,
    resolvedClipPlaybackId: String?,
    activity: MainActivity,
    remoteCameraSession: RemoteCameraSession,
    videoAspect: MutableState<Float>,
    isPlayerPlaying: MutableState<Boolean>,
    currentPositionMs: MutableLongState,
    overlayVisible: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    playMode: MutableState<PlayMode>,
    clipLoop: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    mediaPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    videoPickerInFlight: MutableState<Boolean>,
    overlayInteractionToken: MutableState<Int>,
    selectedVideo: MutableState<Uri?>,
    fullResumePositionMs: MutableLongState,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
    selectedSourceVideoInfo: SelectedSourceVideoInfo,
    analysisStage: MutableState<AnalysisStage?>,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    nearMissExpanded: MutableState<Boolean>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template?>,
    analysisDepth: MutableState<AnalysisDepth>,
    analysisDurationMs: MutableLongState,
    scanProgress: MutableState<Float?>,
    exporting: MutableState<Boolean>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    prefs: SharedPreferences,
    scanUseCase: ScanVideoUseCase,
    videoDurationMs: MutableLongState,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    scope: CoroutineScope,
    scanRequestId: MutableLongState,
    analysisJob: MutableState<Job?>,
    analysisStartMs: MutableLongState,
    recentToastAtMs: MutableMap<String, Long>,
    analysisSourceVideo: MutableState<Uri?>,
    remoteCameraBrandRouter: RemoteCameraBrandRouter,
    samplingMode: MutableState<SamplingMode>,
    lastAnalysisUiActionAtMs: MutableLongState,
    exportUseCase: ExportSelectionUseCase
) {
    // The gradient is drawn before any padding is applied, so it fills the whole area, including
    // the scaffold insets. The inner padding comes first and then the fixed 12/8 dp margin, so the
    // content sits inside both.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgLight, bgDark)))
            .padding(innerPadding)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LandscapeBrandBanner(versionName = appVersionName)
        // Each value-type state is read here, so changes to it recompose this section. The
        // callbacks write back to the same holders.
        PreviewWorkspaceSection(
            isPortraitPreview = isPortraitPreview,
            activePlayerVideo = activePlayerVideo,
            player = player,
            videoAspect = videoAspect.value,
            isPlayerPlaying = isPlayerPlaying.value,
            currentPositionMs = currentPositionMs.longValue,
            totalMs = totalMs,
            overlayVisible = overlayVisible.value,
            previewBitmap = samplingPreview.bitmap,
            previewBitmapLabel = samplingPreviewLabel,
            scanning = scanning.value,
            playbackLocked = playbackLocked,
            playMode = playMode.value,
            clipLoop = clipLoop.value,
            isMuted = isMuted.value,
            remoteCameraEntryStatus = remoteCameraEntryStatus,
            onPickVideo = {
                if (!videoPickerInFlight.value) {
                    // The flag is set before the picker is launched, so a second tap that arrives
                    // while the picker is opening finds it true and is ignored. Nothing in this
                    // function clears it. Until it is reset elsewhere, the pick button does
                    // nothing.
                    videoPickerInFlight.value = true
                    // VideoOnly limits the system picker to videos, so the result URI is never an
                    // image.
                    mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
            },
            onOpenRemoteCamera = { remoteCameraSession.open() },
            onToggleOverlay = {
                if (activePlayerVideo != null) {
                    // The token is bumped on every tap, even when visibility ends up unchanged, so
                    // anything keyed on it sees each interaction. Visibility is not flipped. It
                    // follows playback: the overlay shows while paused and hides while playing.
                    overlayInteractionToken.value++
                    overlayVisible.value = !player.isPlaying
                }
            },
            onTogglePlayPause = {
                if (playbackLocked) return@PreviewWorkspaceSection
                if (!player.isPlaying && playMode.value != PlayMode.FULL) {
                    // This only runs when starting playback from clip mode. It reloads the whole
                    // selected video from its start and clears the saved full-play position, so a
                    // stale resume point is not reused. If no video is selected, the current media
                    // item stays loaded but the mode still switches to FULL.
                    selectedVideo.value?.let { currentVideo ->
                        player.setMediaItem(MediaItem.fromUri(currentVideo))
                        // After setMediaItem, ExoPlayer must be prepared before play() can start
                        // the new item.
                        player.prepare()
                        fullResumePositionMs.longValue = 0L
                    }
                    // Clip focus is cleared so that no clip stays highlighted while the full video
                    // plays.
                    activeClipId.value = null
                    timelineFocusClipId.value = null
                    playMode.value = PlayMode.FULL
                }
                if (player.isPlaying) player.pause() else player.play()
            },
            onClipLoopChange = remember { { enabled: Boolean -> clipLoop.value = enabled } },
            onMuteChange = remember { { muted: Boolean -> isMuted.value = muted } }
        )
        // The UI state is rebuilt on every recomposition. Snapshot lists are copied with toList(),
        // so the section gets a fixed view of the current segments.
        CandidateWorkspaceSection(
            state = CandidateWorkspaceUiState(
                currentPositionMs = currentPositionMs.longValue,
                totalMs = totalMs,
                sourceVideoItems = buildList {
                    // The rows appear in a fixed order: source, date, size, duration, then the
                    // optional speed row.
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_source),
                            value = selectedSourceVideoInfo.sourceLabel
                        )
                    )
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_date),
                            value = selectedSourceVideoInfo.capturedAtLabel
                        )
                    )
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_size),
                            value = selectedSourceVideoInfo.sizeLabel
                        )
                    )
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_duration),
                            value = selectedSourceVideoInfo.durationLabel
                        )
                    )
                    // 正在缓存或预取时，附加实时下载速度及进度百分比
                    val speedBps = downloadCoordinator.bytesPerSecond
                    // Speed is shown while the analysis is caching the source or a prefetch is
                    // active. Outside those states a leftover speed value is not displayed.
                    val isDownloading = analysisStage.value == AnalysisStage.CACHING
                            || downloadCoordinator.prefetchActive
                    // The speed row is added only when a speed value exists and a download is
                    // running. The four rows above are always present.
                    if (speedBps != null && isDownloading) {
                        // Prefetch progress wins whenever a prefetch is running; otherwise cache
                        // progress is used. The fraction is clamped and then truncated: 0.457
                        // gives 45, 1.2 gives 100, and null gives no percentage.
                        val pct = when {
                            downloadCoordinator.prefetchActive ->
                                downloadCoordinator.prefetchFraction?.let { (it.coerceIn(0f, 1f) * 100).toInt() }
                            else ->
                                downloadCoordinator.cacheDownloadFraction?.let { (it.coerceIn(0f, 1f) * 100).toInt() }
                        }
                        val speedText = formatBytesPerSecond(speedBps)
                        // The result reads like "<speed> (45%)". When no fraction is known, only
                        // the speed text is shown.
                        val display = pct?.let { "$speedText ($it%)" } ?: speedText
                        add(
                            SourceVideoInfoItem(
                                label = activity.getString(R.string.source_info_label_speed),
                                value = display
                            )
                        )
                    }
                },
                activeRange = activeRange,
                clips = clips,
                nearMissClips = nearMissClips,
                scanning = scanning.value,
                scanTimelineSegments = timelineScanSegments.toList(),
                scanSampleTimesMs = scanDiagnostics.value?.sampleDensityBins ?: emptyList(),
                scanDenseWindowRatios = scanDiagnostics.value?.denseWindowRatios ?: emptyList(),
                nearMissExpanded = nearMissExpanded.value,
                nearMissTimelineSegments = timelineNearMissSegments.toList(),
                selectedTimelineSegments = timelineSelectedSegments.toList(),
                selectedTemplateLabel = selectedTemplateLabel,
                selectedTemplate = selectedTemplate.value,
                summaryPrimaryText = summaryPrimaryText,
                analysisStage = analysisStage.value,
                analysisDepth = analysisDepth.value,
                analysisDurationMs = analysisDurationMs.longValue,
                scanProgress = scanProgress.value ?: scanDiagnostics.value?.latestSampleRatio,
                scanCurrentTimeMs = scanDiagnostics.value?.latestSampleTimeMs,
                cacheProgress = downloadCoordinator.cacheDownloadFraction,
                settingsPrefetchDownloading = downloadCoordinator.prefetchActive,
                sampledFrameCount = scanDiagnostics.value?.sampledFrameCount ?: 0,
                rawCandidateCount = scanDiagnostics.value?.generatedCandidateCount ?: 0,
                includedNearMisses = visibleRetainedCandidateCount,
                filteredCandidateCount = skippedCandidateCount,
                hasVideo = activePlayerVideo != null,
                allSelected = allSelected,
                exporting = exporting.value,
                exportProgress = exportProgress.value,
                canStartExport = !exporting.value &&
                    activePlayerVideo != null &&
                    clips.any { it.selected },
                playbackLocked = playbackLocked,
                playMode = playMode.value,
                activeClipId = activeClipId.value,
                resolvedClipPlaybackId = resolvedClipPlaybackId,
                timelineFocusClipId = timelineFocusClipId.value,
                isPlayerPlaying = isPlayerPlaying.value
            ),
            callbacks = CandidateWorkspaceCallbacks(
                onToggleNearMissExpanded = remember {
                    { nearMissExpanded.value = !nearMissExpanded.value }
                },
                onSetTemplate = { template ->
                    selectedTemplate.value = template
                    selectedVideo.value?.let { analysisUri ->
                        baseAnalyzedClips.clear()
                        // A template change always forces a fresh analysis, even while a scan is
                        // running. The cache key built here carries only source identity, duration
                        // and depth, with no template. Without forceRefresh, a cached result from
                        // the previous template could be returned.
                        analyzeUseCase(
                            prefs = prefs,
                            scanUseCase = scanUseCase,
                            localVideo = analysisUri,
                            remoteCameraBrowseSession = remoteCameraSession.browseSession,
                            timelineNearMissSegments = timelineNearMissSegments,
                            timelineScanSegments = timelineScanSegments,
                            timelineSelectedSegments = timelineSelectedSegments,
                            selectedTemplate = selectedTemplate,
                            videoDurationMs = videoDurationMs,
                            clips = clips,
                            nearMissClips = nearMissClips,
                            promotedNearMissIds = promotedNearMissIds,
                            mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                            mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                            activeClipId = activeClipId.value ?: "",
                            downloadCoordinator = downloadCoordinator,
                            activity = activity,
                            analysisResultCache = analysisResultCache,
                            resultCacheKey = AnalysisResultCacheKey(
                                sourceIdentity = resolveSourceCacheIdentity(activity, analysisUri),
                                durationMs = videoDurationMs.longValue,
                                depth = analysisDepth.value
                            ),
                            scope = scope,
                            analysisDepth = analysisDepth,
                            scanRequestId = scanRequestId,
                            analysisStage = analysisStage,
                            analysisJob = analysisJob,
                            analysisStartMs = analysisStartMs,
                            analysisDurationMs = analysisDurationMs,
                            playMode = playMode,
                            currentPositionMs = currentPositionMs,
                            fullResumePositionMs = fullResumePositionMs,
                            recentToastAtMs = recentToastAtMs,
                            nearMissExpanded = nearMissExpanded,
                            timelineFocusClipId = timelineFocusClipId,
                            exportProgress = exportProgress,
                            exporting = exporting,
                            scanning = scanning,
                            scanProgress = scanProgress,
                            scanDiagnostics = scanDiagnostics,
                            analysisSourceVideo = analysisSourceVideo,
                            remoteCameraBrandRouter = remoteCameraBrandRouter,
                            samplingPreview = samplingPreview,
                            samplingMode = samplingMode.value,
                            forceRefresh = true
                        )
                    }
                },
                onAnalyzeClick = {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastAnalysisUiActionAtMs.longValue > 400L) {
                        // The timestamp is updated only when a tap is accepted. Taps within 400 ms
                        // of the last accepted tap or depth change are dropped. Example: an
                        // accepted tap at 1000 ms means a tap at 1300 ms is ignored, and so is one
                        // at exactly 1400 ms (strict >), while one at 1401 ms is accepted.
                        // elapsedRealtime is monotonic, so wall-clock changes do not affect the
                        // window.
                        lastAnalysisUiActionAtMs.longValue = now
                        // The same button cancels the scan that is running instead of starting
                        // another one.
                        if (scanning.value) {
                            cancelAnalysis(
                                downloadCoordinator = downloadCoordinator,
                                scanRequestId = scanRequestId,
                                baseAnalyzedClips = baseAnalyzedClips,
                                timelineScanSegments = timelineScanSegments,
                                nearMissClips = nearMissClips,
                                timelineNearMissSegments = timelineNearMissSegments,
                                timelineSelectedSegments = timelineSelectedSegments,
                                exportProgress = exportProgress,
                                exporting = exporting,
                                activity = activity,
                                analysisJob = analysisJob,
                                scanning = scanning,
                                analysisStage = analysisStage,
                                scanProgress = scanProgress,
                                scanDiagnostics = scanDiagnostics,
                                nearMissExpanded = nearMissExpanded,
                                analysisSourceVideo = analysisSourceVideo,
                                remoteCameraBrandRouter = remoteCameraBrandRouter,
                                samplingPreview = samplingPreview
                            )
                        } else {
                            // With no selected video, the tap is accepted, which starts the 400 ms
                            // window, but nothing runs. Previous base results are cleared before
                            // each new analysis.
                            selectedVideo.value?.let { analysisUri ->
                                baseAnalyzedClips.clear()
                                analyzeUseCase(
                                    scanUseCase = scanUseCase,
                                    localVideo = analysisUri,
                                    remoteCameraBrowseSession = remoteCameraSession.browseSession,
                                    timelineNearMissSegments = timelineNearMissSegments,
                                    timelineScanSegments = timelineScanSegments,
                                    timelineSelectedSegments = timelineSelectedSegments,
                                    selectedTemplate = selectedTemplate,
                                    videoDurationMs = videoDurationMs,
                                    clips = clips,
                                    nearMissClips = nearMissClips,
                                    promotedNearMissIds = promotedNearMissIds,
                                    mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                                    mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                                    activeClipId = activeClipId.value ?: "",
                                    downloadCoordinator = downloadCoordinator,
                                    activity = activity,
                                    analysisResultCache = analysisResultCache,
                                    resultCacheKey = AnalysisResultCacheKey(
                                        sourceIdentity = resolveSourceCacheIdentity(activity, analysisUri),
                                        durationMs = videoDurationMs.longValue,
                                        depth = analysisDepth.value
                                    ),
                                    scope = scope,
                                    analysisDepth = analysisDepth,
                                    scanRequestId = scanRequestId,
                                    analysisStage = analysisStage,
                                    analysisJob = analysisJob,
                                    analysisStartMs = analysisStartMs,
                                    analysisDurationMs = analysisDurationMs,
                                    playMode = playMode,
                                    currentPositionMs = currentPositionMs,
                                    fullResumePositionMs = fullResumePositionMs,
                                    recentToastAtMs = recentToastAtMs,
                                    nearMissExpanded = nearMissExpanded,
                                    timelineFocusClipId = timelineFocusClipId,
                                    exportProgress = exportProgress,
                                    exporting = exporting,
                                    scanning = scanning,
                                    scanProgress = scanProgress,
                                    scanDiagnostics = scanDiagnostics,
                                    analysisSourceVideo = analysisSourceVideo,
                                    remoteCameraBrandRouter = remoteCameraBrandRouter,
                                    samplingPreview = samplingPreview,
                                    samplingMode = samplingMode.value,
                                    forceRefresh = false
                                )
                            }
                        }
                    }
                },
                onSetAnalysisDepth = { depth ->
                    lastAnalysisUiActionAtMs.longValue = SystemClock.elapsedRealtime()
                    analysisDepth.value = depth
                    if (!scanning.value) {
                        // A depth change during a scan only stores the new depth; the running scan
                        // is not restarted. Setting the timestamp above also makes the analyze
                        // button ignore taps for the next 400 ms.
                        selectedVideo.value?.let { analysisUri ->
                            baseAnalyzedClips.clear()
                            // The key uses the new depth directly, matching the value just written
                            // to analysisDepth.
                            analyzeUseCase(
                                prefs = prefs,
                                scanUseCase = scanUseCase,
                                localVideo = analysisUri,
                                remoteCameraBrowseSession = remoteCameraSession.browseSession,
                                timelineNearMissSegments = timelineNearMissSegments,
                                timelineScanSegments = timelineScanSegments,
                                timelineSelectedSegments = timelineSelectedSegments,
                                selectedTemplate = selectedTemplate,
                                videoDurationMs = videoDurationMs,
                                clips = clips,
                                nearMissClips = nearMissClips,
                                promotedNearMissIds = promotedNearMissIds,
                                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                                activeClipId = activeClipId.value ?: "",
                                downloadCoordinator = downloadCoordinator,
                                activity = activity,
                                analysisResultCache = analysisResultCache,
                                resultCacheKey = AnalysisResultCacheKey(
                                    sourceIdentity = resolveSourceCacheIdentity(activity, analysisUri),
                                    durationMs = videoDurationMs.longValue,
                                    depth = depth
                                ),
                                scope = scope,
                                analysisDepth = analysisDepth,
                                scanRequestId = scanRequestId,
                                analysisStage = analysisStage,
                                analysisJob = analysisJob,
                                analysisStartMs = analysisStartMs,
                                analysisDurationMs = analysisDurationMs,
                                playMode = playMode,
                                currentPositionMs = currentPositionMs,
                                fullResumePositionMs = fullResumePositionMs,
                                recentToastAtMs = recentToastAtMs,
                                nearMissExpanded = nearMissExpanded,
                                timelineFocusClipId = timelineFocusClipId,
                                exportProgress = exportProgress,
                                exporting = exporting,
                                scanning = scanning,
                                scanProgress = scanProgress,
                                scanDiagnostics = scanDiagnostics,
                                analysisSourceVideo = analysisSourceVideo,
                                remoteCameraBrandRouter = remoteCameraBrandRouter,
                                samplingPreview = samplingPreview,
                                samplingMode = samplingMode.value,
                                forceRefresh = false
                            )
                        }
                    }
                },
                onSelectAll = remember {
                    { selected: Boolean ->
                        clips.indices.forEach { index ->
                            if (clips[index].selected != selected) {
                                // Only clips whose flag actually differs are replaced. Each list
                                // write notifies observers, so unchanged clips are left alone.
                                clips[index] = clips[index].copy(selected = selected)
                            }
                        }
                    }
                },
                onUpdateClip = remember {
                    { updated: CandidateClip ->
                        val index = clips.indexOfFirst { it.id == updated.id }
                        // Updates are matched by id. An id that is not in the list is ignored
                        // rather than added.
                        if (index >= 0) clips[index] = updated
                    }
                },
                onRemoveClip = remember {
                    { id: String ->
                        val index = clips.indexOfFirst { it.id == id }
                        // Only the first clip with this id is removed. An unknown id leaves the
                        // list unchanged.
                        if (index >= 0) clips.removeAt(index)
                    }
                },
                onPlayClip = { clip ->
                    if (!playbackLocked) {
                        // The full-video position is saved only when leaving FULL mode. Switching
                        // from one clip to another keeps the earlier resume point.
                        if (playMode.value == PlayMode.FULL) {
                            fullResumePositionMs.longValue = player.currentPosition
                        }
                        activeClipId.value = clip.id
                        timelineFocusClipId.value = clip.id
                        // The seek comes before play() so that playback starts at the clip start
                        // rather than at the old position.
                        player.seekTo(clip.startMs)
                        // The displayed position is set at once so the timeline jumps to the clip
                        // without waiting for the next position update from the player.
                        currentPositionMs.longValue = clip.startMs
                        player.play()
                    }
                },
                onPausePlayback = { player.pause() },
                onToggleClipSelected = remember {
                    { id: String, selected: Boolean ->
                        val index = clips.indexOfFirst { it.id == id }
                        // Unlike select-all, this writes the clip back even when the flag is
                        // unchanged. An unknown id is ignored.
                        if (index >= 0) clips[index] = clips[index].copy(selected = selected)
                    }
                },
                onPromoteNearMiss = remember(activity) {
                    { id: String ->
                        val promoted = promoteNearMissCandidate(
                            clips = clips,
                            nearMissClips = nearMissClips,
                            promotedNearMissIds = promotedNearMissIds,
                            id = id
                        )
                        // The toast appears only when the promotion reports success, so a repeated
                        // or unknown id shows nothing. The remember is keyed on the activity, so
                        // the lambda is rebuilt if the activity instance changes.
                        if (promoted) {
                            Toast.makeText(activity, activity.getString(R.string.toast_promoted), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onStartExport = {
                    selectedVideo.value?.let { exportSourceVideo ->
                        startExport(
                            selectedVideo = exportSourceVideo,
                            scope = scope,
                            downloadCoordinator = downloadCoordinator,
                            activity = activity,
                            clips = clips,
                            exportUseCase = exportUseCase,
                            exportProgress = exportProgress,
                            exporting = exporting
                        )
                    }
                }
            ),
            formatters = CandidateWorkspaceFormatters(
                formatTime = ::formatMs
            )
        )
        // The dialog is composed on every pass, and what it shows comes from the session's dialog
        // state. Using the selected entry passes the current analysis depth.
        RemoteCameraDialog(
            state = remoteCameraSession.dialogState,
            onDismiss = { remoteCameraSession.close() },
            onConfigChange = { config -> remoteCameraSession.saveConfig(config) },
            onSelectEntry = { entry -> remoteCameraSession.selectEntry(entry) },
            onUseSelected = { remoteCameraSession.useSelected(analysisDepth.value) },
            onOpenFolder = { folder -> remoteCameraSession.openFolder(folder) },
            onOpenConfigScreen = { remoteCameraSession.openConfigScreen() },
            onGeneratePin = { remoteCameraSession.generatePairingPin() }
        )
        // The password dialog exists only while the session holds a prompt state. A null state
        // removes it from the composition.
        remoteCameraSession.passwordPromptState?.let { promptState ->
            RemoteCameraPasswordDialog(
                state = promptState,
                onDismiss = remoteCameraSession::closePasswordPrompt,
                onPasswordChange = remoteCameraSession::updatePasswordDraft,
                onConfirm = { remoteCameraSession.confirmPassword() }
            )
        }
    }
}
