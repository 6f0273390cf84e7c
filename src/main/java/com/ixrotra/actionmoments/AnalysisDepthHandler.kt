/*
 * Reacts to a new analysis depth chosen in the UI, as a one-argument function object. After the
 * same debounce rule the analysis button uses, it saves the depth both in Compose state and in
 * SharedPreferences. It reruns analysis of the selected video only if the last run's stage is
 * COMPLETED or ABORTED. It never calls stopAnalysis, so in any other stage the new depth is only
 * stored. All state holders and collaborators are supplied by the creator and passed unchanged to
 * startAnalysis.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.CompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * prefs and lastAnalysisUiActionAtMs are the only parameters not forwarded to startAnalysis; every
 * other reference is passed on as is, while analysisDepth, analysisStage, selectedVideo and
 * remoteCameraSession are also read here.
 */
internal class AnalysisDepthHandler(
    private val prefs: SharedPreferences,
    private val remoteCameraSession: RemoteCameraSession,
    private val lastAnalysisUiActionAtMs: MutableLongState,
    private val analysisDepth: MutableState<AnalysisDepth>,
    private val analysisStage: MutableState<AnalysisStage>,
    private val selectedVideo: MutableState<Uri?>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val mainActivity: MainActivity,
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
    private val scanRequestId: MutableLongState,
    private val analysisJob: MutableState<Job?>,
    private val analysisStartMs: MutableLongState,
    private val analysisDurationMs: MutableLongState,
    private val playMode: MutableState<PlayMode>,
    private val currentPositionMs: MutableLongState,
    private val videoDurationMs: MutableLongState,
    private val fullResumePositionMs: MutableLongState,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpanded: MutableState<Boolean>,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    private val exporting: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val scanProgress: MutableState<Float>,
    private val scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisSourceVideo: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>,
) : (AnalysisDepth) -> Unit {
    // There are three outcomes. Inside the debounce window, nothing changes, not even the stored
    // depth. Choosing the depth that is already set only refreshes the timestamp. Choosing a
    // different depth saves it, and if the stage is COMPLETED or ABORTED with a video selected, a
    // new analysis is started at that depth.
    override fun invoke(depth: AnalysisDepth) {
        // Wall-clock time, as in the analysis button handler. A backward clock change makes the
        // difference negative and drops the choice.
        val now = System.currentTimeMillis()
        // Ignore repeated taps within 350 ms
        if (now - lastAnalysisUiActionAtMs.longValue < ANALYSIS_UI_DEBOUNCE_MS) {
            // The log line includes the requested depth, so a dropped choice can be told apart
            // from one that was applied.
            FileLog.d("Analysis", "onDepthChange debounced depth=$depth")
            // Returning before the timestamp is written means the window is measured from the last
            // accepted action, not from the latest dropped tap.
            return
        }
        // Re-selecting the current depth counts as an accepted action but stops here, with no
        // preference write and no rerun.
        if (analysisDepth.value == depth) {
            // Refreshing the timestamp still blocks a different depth picked within the next
            // window.
            lastAnalysisUiActionAtMs.longValue = now
            return
        }
        // The timestamp, the state and the preference are all updated before the stage check, so
        // the new depth is kept even when no rerun follows.
        lastAnalysisUiActionAtMs.longValue = now
        // Set before startAnalysis is called, and that call is given this same state holder.
        analysisDepth.value = depth
        // Stored under the depth's enum name. apply() commits to memory at once and writes to disk
        // asynchronously, so the UI thread does not wait for storage.
        prefs.edit().putString(MainActivity.KEY_ANALYSIS_DEPTH, depth.name).apply()
        // The stage is read once, after the depth has been updated, and this single value decides
        // whether a rerun happens.
        val stage = analysisStage.value
        // Both conditions are needed: a finished or aborted run and a selected video. A running
        // stage or a missing video leaves only the stored depth changed.
        if (
            (stage == AnalysisStage.COMPLETED || stage == AnalysisStage.ABORTED) &&
            selectedVideo.value != null
        ) {
            // The condition just above read selectedVideo.value and found it non-null; this second
            // read relies on nothing changing it in between.
            val uri = selectedVideo.value!!
            // Same progress base rule as the analysis button: CACHE_PROGRESS_SHARE when session
            // metadata exists and the uri is not remote, otherwise 0. resetPlayerState stays false.
            startAnalysis(
                downloadCoordinator = downloadCoordinator,
                activity = mainActivity,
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
                targetUri = uri,
                resetPlayerState = false,
                progressBaseFraction = remoteCameraSession.selectedVideoMetadata?.takeIf { !uri.isRemoteMediaUri() }?.let { CACHE_PROGRESS_SHARE } ?: 0f,
            )
        }
    }
}
