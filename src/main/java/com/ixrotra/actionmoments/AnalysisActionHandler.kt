/*
 * Handles a tap on the analysis button as a no-argument function object. invoke first applies a
 * debounce based on lastAnalysisUiActionAtMs, then reads scanning.value: if a scan is running, the
 * tap becomes a stop request; otherwise it starts analysis of the selected video. The class owns
 * no state of its own. It keeps references to Compose state holders and collaborators supplied by
 * its creator and passes them unchanged to stopAnalysis or startAnalysis. If AnalysisDepthHandler
 * is built with the same lastAnalysisUiActionAtMs object, taps on either control share one
 * debounce window.
 */
package com.ixrotra.actionmoments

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
 * Every constructor parameter is stored only so it can be forwarded or read at tap time. Because
 * each value is read through its state holder when invoke runs, one instance can serve every tap
 * and always sees the current scanning flag and selected video.
 */
internal class AnalysisActionHandler(
    private val lastAnalysisUiActionAtMs: MutableLongState,
    private val scanning: MutableState<Boolean>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val scanRequestId: MutableLongState,
    private val analysisStage: MutableState<AnalysisStage>,
    private val analysisJob: MutableState<Job?>,
    private val analysisStartMs: MutableLongState,
    private val analysisDurationMs: MutableLongState,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val selectedVideo: MutableState<Uri?>,
    private val remoteCameraSession: RemoteCameraSession,
    private val mainActivity: MainActivity,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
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
    private val samplingPreview: SamplingPreviewController,
    private val samplingMode: MutableState<SamplingMode>,
) : () -> Unit {
    // Decides by elapsed time first and then by the scanning flag. For example, with a 350 ms
    // window, a last accepted tap at 1000 ms and a new tap at 1200 ms give a difference of 200:
    // the tap is dropped, and the stored time stays 1000. A tap at 1400 ms gives 400, so it is
    // accepted and the stored time becomes 1400.
    override fun invoke() {
        // Uses wall-clock time. If the system clock moves backwards, the difference turns
        // negative, which is also below the window, so the tap is dropped until the clock passes
        // the stored time plus the window.
        val now = System.currentTimeMillis()
        // Ignore repeated taps within 350 ms
        if (now - lastAnalysisUiActionAtMs.longValue < ANALYSIS_UI_DEBOUNCE_MS) {
            // Only dropped taps reach this log line, which makes bursts of fast taps visible in
            // the file log.
            FileLog.d("Analysis", "onAnalysisAction debounced")
            return
        }
        // Recorded before the stop or start branch, so every accepted tap, stop or start, opens a
        // fresh window. A quick second tap right after stopping is therefore dropped instead of
        // immediately starting a new scan.
        lastAnalysisUiActionAtMs.longValue = now
        // While this flag is true, a tap only ever leads to stopAnalysis and never starts a scan,
        // whichever video is selected.
        if (scanning.value) {
            // Only the download coordinator and seven scan-related states are passed here. The
            // clip lists, player positions, export states and template given to startAnalysis are
            // not part of this call.
            stopAnalysis(
                downloadCoordinator = downloadCoordinator,
                scanRequestId = scanRequestId,
                scanning = scanning,
                analysisStage = analysisStage,
                analysisJob = analysisJob,
                analysisStartMs = analysisStartMs,
                analysisDurationMs = analysisDurationMs,
                timelineScanSegments = timelineScanSegments,
            )
            // Returning here keeps the start branch from also running in the same tap, which would
            // otherwise begin a new scan right after stopping one.
            return
        }

        // With no selected video, the tap does nothing beyond refreshing the debounce time.
        // progressBaseFraction is CACHE_PROGRESS_SHARE only when the session holds
        // selectedVideoMetadata and the uri is not a remote media uri, and 0 otherwise.
        selectedVideo.value?.let { uri ->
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
