/*
 * Handles a remote camera request to analyze a video: it stops any analysis already running, drops
 * cached results for the target URI, then starts a fresh analysis on that URI with the player
 * reset. The handler keeps no state of its own. Every field is shared state, a collection or a
 * collaborator passed straight on to stopAnalysis and startAnalysis, so changes those calls make
 * are seen by anything else holding the same instances. Its function type matches the session's
 * onRequestRemoteAnalysis callback, which RemoteAnalysisDisposer later sets back to a no-op.
 */
package com.ixrotra.actionmoments

import android.net.Uri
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
 * Each constructor parameter is passed to startAnalysis under the same name, or with a State
 * suffix added where startAnalysis uses one. scanRequestId, scanning, analysisStage, analysisJob,
 * analysisStartMs, analysisDurationMs and timelineScanSegments also go to stopAnalysis. Only
 * targetUri and resetPlayerState are supplied per call rather than stored.
 */
internal class RemoteAnalysisLaunchHandler(
        private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
        private val analysisJob: MutableState<Job?>,
        private val scanning: MutableState<Boolean>,
        private val downloadCoordinator: RemoteDownloadCoordinator,
        private val scanRequestId: MutableLongState,
        private val analysisStage: MutableState<AnalysisStage>,
        private val analysisStartMs: MutableLongState,
        private val analysisDurationMs: MutableLongState,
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
        private val analysisDepth: MutableState<AnalysisDepth>,
        private val playMode: MutableState<PlayMode>,
        private val currentPositionMs: MutableLongState,
        private val videoDurationMs: MutableLongState,
        private val fullResumePositionMs: MutableLongState,
        private val selectedVideo: MutableState<Uri?>,
        private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
        private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
        private val recentToastAtMs: MutableMap<String, Long>,
        private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
        private val nearMissExpanded: MutableState<Boolean>,
        private val activeClipId: MutableState<String?>,
        private val timelineFocusClipId: MutableState<String?>,
        private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
        private val exporting: MutableState<Boolean>,
        private val scanProgress: MutableState<Float>,
        private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
        private val analysisSourceVideo: MutableState<Uri?>,
        private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
        private val remoteCameraSession: RemoteCameraSession,
        private val samplingPreview: SamplingPreviewController,
        private val samplingMode: MutableState<SamplingMode>
) : (RemoteCameraAnalysisLaunch, CameraVideoItem?) -> Unit {
    // Each launch runs three steps in order: stop an earlier run if one is active, clear this
    // target's cache entries, then start on launch.targetUri with resetPlayerState = true. The
    // filter builds a separate list of matching keys before forEach removes them, so the map is
    // not changed while its key set is being iterated. Every key whose uri string equals
    // launch.targetUri.toString() is removed, and keys for other sources stay. For example, if a
    // scan of another clip is running, that scan is stopped, but its cached results remain.
    override fun invoke(launch: RemoteCameraAnalysisLaunch, item: CameraVideoItem?) {
        // Either signal alone triggers the stop. A job that is still set counts, and so does the
        // scanning flag, so a state with scanning true but the job already null is still stopped.
        if (analysisJob.value != null || scanning.value) {
            // The same holders go to startAnalysis right after, so the stop and the new start act
            // on one shared set of state.
            stopAnalysis(downloadCoordinator, scanRequestId, scanning, analysisStage, analysisJob, analysisStartMs, analysisDurationMs, timelineScanSegments)
        }
        // Drop cached results for this source so it is analyzed afresh
        analysisResultCache.keys
            .filter { it.uri == launch.targetUri.toString() }
            .forEach(analysisResultCache::remove)
        // The launch target URI becomes the source and replaces the video in the player. Matching
        // entries were just dropped, so this map holds no earlier result for the same URI.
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
                analysisDepthState = analysisDepth,
                scanRequestIdState = scanRequestId,
                analysisStageState = analysisStage,
                analysisJobState = analysisJob,
                analysisStartMsState = analysisStartMs,
                analysisDurationMsState = analysisDurationMs,
                playModeState = playMode,
                currentPositionMsState = currentPositionMs,
                videoDurationMsState = videoDurationMs,
                fullResumePositionMsState = fullResumePositionMs,
                selectedVideoState = selectedVideo,
                mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                recentToastAtMs = recentToastAtMs,
                selectedTemplateState = selectedTemplate,
                nearMissExpandedState = nearMissExpanded,
                activeClipIdState = activeClipId,
                timelineFocusClipIdState = timelineFocusClipId,
                exportProgressState = exportProgress,
                exportingState = exporting,
                scanningState = scanning,
                scanProgressState = scanProgress,
                scanDiagnosticsState = scanDiagnostics,
                analysisSourceVideoState = analysisSourceVideo,
                remoteCameraBrandRouter = remoteCameraBrandRouter,
                remoteCameraSession = remoteCameraSession,
                samplingPreview = samplingPreview,
                samplingModeState = samplingMode,
                targetUri = launch.targetUri,
                resetPlayerState = true
        )
    }
}
