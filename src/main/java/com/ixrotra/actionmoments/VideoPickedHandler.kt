/*
 * Starts video analysis for a URI by forwarding a fixed set of shared state holders and use cases
 * to startAnalysis. VideoPickedHandler is built with references to the clip lists, timeline
 * segments, progress and export flags, result cache, remote camera objects and coroutine scope.
 * Every invoke passes all of them plus the URI in a single call. TemplateSelectedHandler builds
 * one as its reanalysis path, so a template change and a direct URI call reach the same
 * startAnalysis entry point and write to the same UI state.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Stores references only: every MutableState and SnapshotStateList here is the caller's own
 * object, so changes startAnalysis makes to them are what Compose observers see. The class adds no
 * checks of its own. An unusual or repeated URI goes through as is, and how it is handled is left
 * to startAnalysis.
 */
internal class VideoPickedHandler(
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val activity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val scope: CoroutineScope,
    private val analysisDepthState: androidx.compose.runtime.MutableState<AnalysisDepth>,
    private val scanRequestIdState: androidx.compose.runtime.MutableLongState,
    private val analysisStageState: androidx.compose.runtime.MutableState<AnalysisStage>,
    private val analysisJobState: androidx.compose.runtime.MutableState<Job?>,
    private val analysisStartMsState: androidx.compose.runtime.MutableLongState,
    private val analysisDurationMsState: androidx.compose.runtime.MutableLongState,
    private val playModeState: androidx.compose.runtime.MutableState<PlayMode>,
    private val currentPositionMsState: androidx.compose.runtime.MutableLongState,
    private val videoDurationMsState: androidx.compose.runtime.MutableLongState,
    private val fullResumePositionMsState: androidx.compose.runtime.MutableLongState,
    private val selectedVideoState: androidx.compose.runtime.MutableState<Uri?>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplateState: androidx.compose.runtime.MutableState<com.ixrotra.actionmoments.processing.PreferenceTemplateEngine.Template>,
    private val nearMissExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    private val activeClipIdState: androidx.compose.runtime.MutableState<String?>,
    private val timelineFocusClipIdState: androidx.compose.runtime.MutableState<String?>,
    private val exportProgressState: androidx.compose.runtime.MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingState: androidx.compose.runtime.MutableState<Boolean>,
    private val scanningState: androidx.compose.runtime.MutableState<Boolean>,
    private val scanProgressState: androidx.compose.runtime.MutableState<Float>,
    private val scanDiagnosticsState: androidx.compose.runtime.MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisSourceVideoState: androidx.compose.runtime.MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraSession: RemoteCameraSession,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeState: androidx.compose.runtime.MutableState<SamplingMode>,
) : (Uri) -> Unit {
    // The parameter keeps the implicit-lambda name it; it is the URI to analyse and becomes
    // targetUri below. Calling invoke again while an analysis is running simply calls
    // startAnalysis again. Any handling of work already in progress happens inside that function,
    // which receives analysisJobState and scanRequestIdState for that purpose.
    override fun invoke(it: Uri) {
        // Arguments are named so that same-typed holders, such as the three timeline segment lists
        // or the several MutableLongState values, cannot be swapped by position. The final false
        // has no name, so Kotlin binds it to the parameter right after targetUri. That is only
        // allowed because every named argument before it sits in its own position, so reordering
        // the named arguments above would stop this call from compiling.
        startAnalysis(
            downloadCoordinator = downloadCoordinator,
            activity = activity,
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
            analysisDepthState = analysisDepthState,
            scanRequestIdState = scanRequestIdState,
            analysisStageState = analysisStageState,
            analysisJobState = analysisJobState,
            analysisStartMsState = analysisStartMsState,
            analysisDurationMsState = analysisDurationMsState,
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
            scanningState = scanningState,
            scanProgressState = scanProgressState,
            scanDiagnosticsState = scanDiagnosticsState,
            analysisSourceVideoState = analysisSourceVideoState,
            remoteCameraBrandRouter = remoteCameraBrandRouter,
            remoteCameraSession = remoteCameraSession,
            samplingPreview = samplingPreview,
            samplingModeState = samplingModeState,
            targetUri = it,
            false,
        )
    }
}
