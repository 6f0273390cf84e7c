/*
 * Builds the app's main screen as one vertical column and serves only as a wiring layer between
 * state and UI. Each recomposition reads the current values of the shared state holders and lists
 * and passes them as plain values into the preview section, the candidate workspace UI state and
 * the camera dialogs. The same MutableState holders, snapshot lists and use cases are handed to
 * the action and handler objects, so any callback that writes one of them causes this function to
 * recompose and rebuild the values shown. None of the handler constructions is wrapped in
 * remember, so a new instance of each is created on every recomposition.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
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
    samplingPreviewLabel: String?,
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
    analysisStage: MutableState<AnalysisStage>,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    nearMissExpanded: MutableState<Boolean>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    analysisDepth: MutableState<AnalysisDepth>,
    analysisDurationMs: MutableLongState,
    scanProgress: MutableState<Float>,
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
    // The background is applied before both paddings, so the gradient fills the whole screen,
    // including the area under innerPadding. Only the content is inset, first by the scaffold
    // padding and then by 12 dp horizontally and 8 dp vertically. Moving background after the
    // paddings would leave those strips unpainted. The spacedBy(8.dp) arrangement places an 8 dp
    // gap between each child composed below.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgLight, bgDark)))
            .padding(innerPadding)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The banner is composed on every pass whatever isPortraitPreview says, and its only input
        // is the version name.
        LandscapeBrandBanner(appVersionName = appVersionName)
        // Reading .value and .longValue here subscribes this composable to those states, so each
        // player tick or toggle recomposes the whole column. The toggle actions receive the
        // holders rather than the values so they can write back. playbackLocked and
        // activePlayerVideo are passed to the actions as the plain values of this recomposition,
        // and they are refreshed only when the column recomposes. Local picking goes through the
        // activity result launcher together with the videoPickerInFlight flag, while camera
        // browsing goes through the shared remote camera session.
        PreviewWorkspaceSection(
            isPortraitPreview = isPortraitPreview,
            activePlayerVideo = activePlayerVideo,
            player = player,
            videoAspect = videoAspect.value,
            isPlayerPlaying = isPlayerPlaying.value,
            currentPositionMs = currentPositionMs.longValue,
            totalMs = totalMs,
            overlayVisible = overlayVisible.value,
            samplingPreviewBitmap = samplingPreview.bitmap,
            samplingPreviewLabel = samplingPreviewLabel,
            scanning = scanning.value,
            playbackLocked = playbackLocked,
            playMode = playMode.value,
            clipLoop = clipLoop.value,
            isMuted = isMuted.value,
            remoteCameraEntryStatus = remoteCameraEntryStatus,
            onPickLocalVideo = pickVideoAction(mediaPicker, videoPickerInFlight),
            onOpenCameraVideos = RemoteCameraOpener(remoteCameraSession),
            onTogglePlay = TogglePlayPauseAction(
                activePlayerVideo = activePlayerVideo,
                playbackLocked = playbackLocked,
                player = player,
                overlayInteractionToken = overlayInteractionToken,
                overlayVisible = overlayVisible
            ),
            onToggleFullPlay = PlayFullVideoAction(
                playbackLocked = playbackLocked,
                player = player,
                selectedVideo = selectedVideo,
                playMode = playMode,
                fullResumePositionMs = fullResumePositionMs,
                activeClipId = activeClipId,
                timelineFocusClipId = timelineFocusClipId
            ),
            onClipLoopChange = ClipLoopChangeAction(clipLoop),
            onMuteChange = MuteChangeAction(isMuted)
        )
        // The workspace receives three parts: a UI state snapshot, a set of callbacks and a time
        // formatter. The three timeline segment lists are copied with toList(), so the UI state
        // holds a fixed list for this pass. clips and nearMissClips are passed as the live
        // SnapshotStateLists. When scanDiagnostics is null, the density bins and window ratios
        // become empty lists and the sample and raw candidate counts become 0. exportEnabled needs
        // three things together: no export running, a video loaded, and at least one selected
        // clip. With three clips and none selected it is false. The template, analysis and depth
        // handlers are given largely the same state holders and use cases, so each of them is able
        // to write the analysis state that this UI state reads.
        CandidateWorkspaceSection(
            uiState = CandidateWorkspaceUiState(
                currentPositionMs = currentPositionMs.longValue,
                totalMs = totalMs,
                sourceVideoInfo = buildList {
                    // The info list always starts with four fixed rows in this order: source,
                    // date, size and duration. A fifth speed row may be appended after them. Each
                    // label is resolved through activity.getString on every recomposition, so a
                    // change of locale shows up in the next pass.
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_source),
                            value = selectedSourceVideoInfo.sourceLabel
                        )
                    )
                    // The date row takes capturedAtLabel exactly as selectedSourceVideoInfo
                    // supplies it. No formatting is done here.
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_date),
                            value = selectedSourceVideoInfo.capturedAtLabel
                        )
                    )
                    // The size row shows sizeLabel unchanged, in the same way as the date row.
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_size),
                            value = selectedSourceVideoInfo.sizeLabel
                        )
                    )
                    // Duration is the last fixed row. Anything added after it depends on the
                    // download state checked below.
                    add(
                        SourceVideoInfoItem(
                            label = activity.getString(R.string.source_info_label_duration),
                            value = selectedSourceVideoInfo.durationLabel
                        )
                    )
                    // 正在缓存或预取时，附加实时下载速度及进度百分比
                    val speedBps = downloadCoordinator.bytesPerSecond
                    // Either condition alone counts as downloading. During the CACHING stage with
                    // no prefetch, or during a background prefetch in any stage, the speed row can
                    // appear.
                    val isDownloading = analysisStage.value == AnalysisStage.CACHING
                            || downloadCoordinator.prefetchActive
                    // Both a measured speed and an active download are required. If bytesPerSecond
                    // is still set after caching finishes and no prefetch is running, the speed
                    // row is hidden.
                    if (speedBps != null && isDownloading) {
                        // The fraction is clamped to 0..1, scaled to 0..100 and truncated by
                        // toInt. For example, 0.456 gives 45, 1.2 gives 100 and -0.1 gives 0. If
                        // the chosen fraction is null, pct is null and no percentage is shown.
                        val pct = when {
                            // The prefetch fraction takes priority whenever a prefetch is active,
                            // even if the stage is CACHING at the same time. Only when no prefetch
                            // runs does the cache download fraction supply the percentage.
                            downloadCoordinator.prefetchActive ->
                                downloadCoordinator.prefetchFraction?.let { (it.coerceIn(0f, 1f) * 100).toInt() }
                            else ->
                                downloadCoordinator.cacheDownloadFraction?.let { (it.coerceIn(0f, 1f) * 100).toInt() }
                        }
                        // The speed is formatted by formatBytesPerSecond before any percentage is
                        // added. This line only decides where the text goes.
                        val speedText = formatBytesPerSecond(speedBps)
                        // With a percentage, the row reads as the speed text followed by the
                        // number in parentheses. For example, pct 45 gives "<speed> (45%)". With
                        // pct null, only the speed text is shown.
                        val display = pct?.let { "$speedText ($it%)" } ?: speedText
                        // The speed row's label comes from source_info_label_speed. The row is
                        // added last, so it always follows the duration row.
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
                timelineScanSegments = timelineScanSegments.toList(),
                samplingDensityBins = scanDiagnostics.value?.densityBins ?: emptyList(),
                denseWindowRatios = scanDiagnostics.value?.denseWindowRatios ?: emptyList(),
                nearMissExpanded = nearMissExpanded.value,
                timelineNearMissSegments = timelineNearMissSegments.toList(),
                timelineSelectedSegments = timelineSelectedSegments.toList(),
                selectedTemplateLabel = selectedTemplateLabel,
                selectedTemplate = selectedTemplate.value,
                summaryPrimaryText = summaryPrimaryText,
                analysisStage = analysisStage.value,
                analysisDepth = analysisDepth.value,
                analysisDurationMs = analysisDurationMs.longValue,
                // A progress of 0 means none reported yet; the latest sample position stands in.
                analysisCheckedRatio = scanProgress.value.takeIf { it > 0f } ?: scanDiagnostics.value?.latestSampleRatio,
                analysisCheckedTimeMs = scanDiagnostics.value?.latestSampleTimeMs,
                cacheDownloadFraction = downloadCoordinator.cacheDownloadFraction,
                backgroundDownloadActive = downloadCoordinator.prefetchActive,
                totalSampledCount = scanDiagnostics.value?.samplePointCount ?: 0,
                generatedCandidateCount = scanDiagnostics.value?.rawCandidateCount ?: 0,
                retainedCandidateCount = visibleRetainedCandidateCount,
                skippedCandidateCount = skippedCandidateCount,
                hasSelectedVideo = activePlayerVideo != null,
                allSelected = allSelected,
                exporting = exporting.value,
                exportProgress = exportProgress.value,
                exportEnabled = !exporting.value &&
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
                onToggleNearMissExpanded = ToggleNearMissAction(nearMissExpanded),
                // The template chips never pick null; a null pick is ignored.
                onTemplateSelect = TemplateSelectedHandler(
                    baseAnalyzedClips = baseAnalyzedClips,
                    selectedTemplateState = selectedTemplate,
                    selectedVideoState = selectedVideo,
                    prefs = prefs,
                    scanUseCase = scanUseCase,
                    timelineNearMissSegments = timelineNearMissSegments,
                    timelineSelectedSegments = timelineSelectedSegments,
                    videoDurationMsState = videoDurationMs,
                    scanDiagnosticsState = scanDiagnostics,
                    clips = clips,
                    nearMissClips = nearMissClips,
                    promotedNearMissIds = promotedNearMissIds,
                    mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                    mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                    activeClipIdState = activeClipId,
                    downloadCoordinator = downloadCoordinator,
                    activity = activity,
                    analysisResultCache = analysisResultCache,
                    timelineScanSegments = timelineScanSegments,
                    scope = scope,
                    analysisDepthState = analysisDepth,
                    scanRequestIdState = scanRequestId,
                    analysisStageState = analysisStage,
                    analysisJobState = analysisJob,
                    analysisStartMsState = analysisStartMs,
                    analysisDurationMsState = analysisDurationMs,
                    playModeState = playMode,
                    currentPositionMsState = currentPositionMs,
                    fullResumePositionMsState = fullResumePositionMs,
                    recentToastAtMs = recentToastAtMs,
                    nearMissExpandedState = nearMissExpanded,
                    timelineFocusClipIdState = timelineFocusClipId,
                    exportProgressState = exportProgress,
                    exportingState = exporting,
                    scanningState = scanning,
                    scanProgressState = scanProgress,
                    analysisSourceVideoState = analysisSourceVideo,
                    remoteCameraBrandRouter = remoteCameraBrandRouter,
                    remoteCameraSession = remoteCameraSession,
                    samplingPreview = samplingPreview,
                    samplingModeState = samplingMode
                ).let { handler -> { template: PreferenceTemplateEngine.Template? -> template?.let(handler) } },
                onAnalysisAction = AnalysisActionHandler(
                    lastAnalysisUiActionAtMs = lastAnalysisUiActionAtMs,
                    scanning = scanning,
                    downloadCoordinator = downloadCoordinator,
                    scanRequestId = scanRequestId,
                    analysisStage = analysisStage,
                    analysisJob = analysisJob,
                    analysisStartMs = analysisStartMs,
                    analysisDurationMs = analysisDurationMs,
                    timelineScanSegments = timelineScanSegments,
                    selectedVideo = selectedVideo,
                    remoteCameraSession = remoteCameraSession,
                    mainActivity = activity,
                    scanUseCase = scanUseCase,
                    analysisResultCache = analysisResultCache,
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
                ),
                onDepthChange = AnalysisDepthHandler(
                    prefs = prefs,
                    remoteCameraSession = remoteCameraSession,
                    lastAnalysisUiActionAtMs = lastAnalysisUiActionAtMs,
                    analysisDepth = analysisDepth,
                    analysisStage = analysisStage,
                    selectedVideo = selectedVideo,
                    downloadCoordinator = downloadCoordinator,
                    mainActivity = activity,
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
                    analysisJob = analysisJob,
                    analysisStartMs = analysisStartMs,
                    analysisDurationMs = analysisDurationMs,
                    playMode = playMode,
                    currentPositionMs = currentPositionMs,
                    videoDurationMs = videoDurationMs,
                    fullResumePositionMs = fullResumePositionMs,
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
                ),
                onToggleAll = ToggleAllClipsHandler(clips),
                isReasonGroupSelected = ReasonGroupSelectedPredicate(clips),
                onToggleReasonGroup = ReasonGroupToggler(clips),
                onChooseClipAndPlay = ClipChooser(
                    playbackLocked = playbackLocked,
                    player = player,
                    playMode = playMode,
                    activeClipId = activeClipId,
                    fullResumePositionMs = fullResumePositionMs,
                    timelineFocusClipId = timelineFocusClipId,
                    currentPositionMs = currentPositionMs
                ),
                onPausePlayer = PausePlayer(player),
                onClipCheckedChange = ClipSelectionUpdater(clips),
                onPromoteNearMiss = NearMissPromoter(clips, nearMissClips, promotedNearMissIds, activity),
                onExportSelected = ExportSelectionAction(
                    selectedVideo = selectedVideo,
                    scope = scope,
                    downloadCoordinator = downloadCoordinator,
                    activity = activity,
                    clips = clips,
                    exportUseCase = exportUseCase,
                    exporting = exporting,
                    exportProgress = exportProgress
                )
            ),
            formatters = CandidateWorkspaceFormatters(
                formatTime = ::formatMs
            )
        )
        // The remote camera dialog is composed on every pass, and what it shows is driven by
        // remoteCameraSession.dialogState. Every action wraps the same session. The analyze action
        // also gets the analysisDepth holder rather than its value, so it can read the depth that
        // is current when the user confirms.
        RemoteCameraDialog(
            state = remoteCameraSession.dialogState,
            onDismiss = DismissCameraAction(remoteCameraSession),
            onSelectEntry = SelectCameraVideoAction(remoteCameraSession),
            onUseSelected = AnalyzeCameraVideoAction(remoteCameraSession, analysisDepth),
            onBrowseOtherCameras = OpenCameraAction(remoteCameraSession),
            onPreviewVideo = PreviewCameraVideoAction(remoteCameraSession),
            onConnectCamera = ConnectCameraOptionAction(remoteCameraSession),
            onOpenWifiSettings = OpenWifiSettingsAction(remoteCameraSession)
        )
        // The password dialog exists only while passwordPromptState is non-null. Typing is sent to
        // updatePasswordDraft through a bound reference. Confirming builds a SubmitPasswordAction
        // at click time and passes it the passwordDraft of the promptState captured in the latest
        // composition.
        remoteCameraSession.passwordPromptState?.let { promptState ->
            RemoteCameraPasswordDialog(
                state = promptState,
                onDismiss = CancelPasswordPromptAction(remoteCameraSession),
                onPasswordChange = remoteCameraSession::updatePasswordDraft,
                onConfirm = { SubmitPasswordAction(remoteCameraSession)(promptState.passwordDraft) },
                onUseSystemWifi = UseSystemWifiAction(remoteCameraSession)
            )
        }
    }
}
