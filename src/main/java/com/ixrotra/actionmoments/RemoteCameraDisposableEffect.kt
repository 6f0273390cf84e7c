/*
 * Connects a remote camera session's analysis requests to the screen's analysis pipeline for as
 * long as a composition effect is active. The class is the effect body itself. Invoking it sets
 * onRequestRemoteAnalysis, which passes each request's target URI, together with every held state
 * holder, list, cache, use case and the scope, to startAnalysis, and then returns a disposal
 * result. Disposal swaps that handler for ClearRemoteAnalysisCallback. The order is to install on
 * entry and clear on exit. The session has one handler property, so whichever assignment ran last
 * decides what a request does.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraAnalysisLaunch
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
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
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the session, the screen's Compose state holders, snapshot lists, the two mutable maps, the
 * use cases and the scope, and implements the effect body as a function object. It stores the
 * holders themselves, not their values, so a request reads and writes whatever the state contains
 * when it arrives, not what it contained at construction. The same instances go to startAnalysis
 * on every request, so all requests share analysisResultCache and recentToastAtMs. Apart from
 * remoteCameraSession, which it reads to install and clear the handler, the class passes every
 * field through unchanged.
 */
private class RemoteCameraDisposableEffect(
    private val remoteCameraSession: RemoteCameraSession,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val analysisJobState: MutableState<Job?>,
    private val scanningState: MutableState<Boolean>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val scanRequestIdState: MutableLongState,
    private val analysisStageState: MutableState<AnalysisStage>,
    private val analysisStartMsState: MutableLongState,
    private val analysisDurationMsState: MutableLongState,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val scope: CoroutineScope,
    private val analysisDepthState: MutableState<AnalysisDepth>,
    private val playModeState: MutableState<PlayMode>,
    private val currentPositionMsState: MutableLongState,
    private val videoDurationMsState: MutableLongState,
    private val fullResumePositionMsState: MutableLongState,
    private val selectedVideoState: MutableState<Uri?>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpandedState: MutableState<Boolean>,
    private val activeClipIdState: MutableState<String?>,
    private val timelineFocusClipIdState: MutableState<String?>,
    private val exportProgressState: MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingState: MutableState<Boolean>,
    private val scanProgressState: MutableState<Float>,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisSourceVideoState: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeState: MutableState<SamplingMode>
) : (DisposableEffectScope) -> DisposableEffectResult {
    // Runs each time the effect is entered. Under DisposableEffect, a key change disposes the
    // previous run before this is called again. The clearing handler is therefore set and then at
    // once replaced by a new forwarding handler, which leaves one live handler. The handler
    // receives the launch and an optional CameraVideoItem but uses only launch.targetUri, and the
    // item is dropped. resetPlayerState is always true here, whatever the request carries.
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Installing the handler overwrites any handler already on the session. From then on, each
        // remote analysis request runs the full pipeline against the state captured here, on the
        // launch's target, which replaces the video in the player.
        remoteCameraSession.onRequestRemoteAnalysis = { launch: RemoteCameraAnalysisLaunch, _: CameraVideoItem? ->
            startAnalysis(
                targetUri = launch.targetUri,
                resetPlayerState = true,
                remoteCameraSession = remoteCameraSession,
                analysisResultCache = analysisResultCache,
                analysisJobState = analysisJobState,
                scanningState = scanningState,
                downloadCoordinator = downloadCoordinator,
                scanRequestIdState = scanRequestIdState,
                analysisStageState = analysisStageState,
                analysisStartMsState = analysisStartMsState,
                analysisDurationMsState = analysisDurationMsState,
                timelineScanSegments = timelineScanSegments,
                activity = activity,
                scanUseCase = scanUseCase,
                clips = clips,
                nearMissClips = nearMissClips,
                promotedNearMissIds = promotedNearMissIds,
                baseAnalyzedClips = baseAnalyzedClips,
                timelineNearMissSegments = timelineNearMissSegments,
                timelineSelectedSegments = timelineSelectedSegments,
                scope = scope,
                analysisDepthState = analysisDepthState,
                playModeState = playModeState,
                currentPositionMsState = currentPositionMsState,
                videoDurationMsState = videoDurationMsState,
                fullResumePositionMsState = fullResumePositionMsState,
                selectedVideoState = selectedVideoState,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                recentToastAtMs = recentToastAtMs,
                selectedTemplateState = selectedTemplateState,
                nearMissExpandedState = nearMissExpandedState,
                activeClipIdState = activeClipIdState,
                timelineFocusClipIdState = timelineFocusClipIdState,
                exportProgressState = exportProgressState,
                exportingState = exportingState,
                scanProgressState = scanProgressState,
                scanDiagnosticsState = scanDiagnosticsState,
                analysisSourceVideoState = analysisSourceVideoState,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                samplingPreview = samplingPreview,
                samplingModeState = samplingModeState
            )
        }
        // onDispose only registers this block and wraps it in the result that Compose keeps, so
        // nothing is cleared when invoke returns. Compose runs the block when the effect leaves
        // composition, or before it restarts on a key change. Between an invoke and its disposal,
        // the session therefore keeps the forwarding handler set above unless other code assigns
        // the property.
        return disposableEffectScope.onDispose {
            // Swapping in the ignoring handler stops the session from calling into state and a scope
            // that belong to a disposed composition. It replaces whatever handler is set at this
            // moment, without checking that it is the one installed above.
            remoteCameraSession.onRequestRemoteAnalysis = ClearRemoteAnalysisCallback
        }
    }
}
