/*
 * Handles a video picker result, which is either a Uri or null. Every call first marks the picker
 * as no longer in flight. For a non-null Uri it then drops any selected remote camera video and
 * starts analysis of the local file through startAnalysis. All the state holders, lists, caches,
 * use cases and the coroutine scope it takes are only forwarded. That makes the class a fixed
 * bundle of dependencies that turns a long startAnalysis call into a one-argument function.
 * Because it is a (Uri?) -> Unit, it can be passed wherever a callback of that shape is expected.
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

import kotlin.Pair

/**
 * The class holds no state of its own: every field is a reference given at construction. All
 * fields except videoPickerInFlightState are handed to startAnalysis unchanged, and
 * remoteCameraSession is also used directly. Because the references are held, not copied, any
 * change made during analysis lands in the same holders and lists the caller passed in.
 */
internal class MediaPickerCallback(
    private val remoteCameraSession: RemoteCameraSession,
    private val videoPickerInFlightState: MutableState<Boolean>,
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
    private val analysisDepthState: MutableState<AnalysisDepth>,
    private val scanRequestIdState: MutableLongState,
    private val analysisStageState: MutableState<AnalysisStage>,
    private val analysisJobState: MutableState<Job?>,
    private val analysisStartMsState: MutableLongState,
    private val analysisDurationMsState: MutableLongState,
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
    private val scanningState: MutableState<Boolean>,
    private val scanProgressState: MutableState<Float>,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisSourceVideoState: MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeState: MutableState<SamplingMode>,
) : (Uri?) -> Unit {
    /** 选择器返回后清除进行中标记；选中本地视频时清除远程选择并开始分析。 */
    override fun invoke(uri: Uri?) {
        // This runs before the null check, so a picker that returns nothing still resets the flag
        // to false instead of leaving it set.
        setVideoPickerInFlight(videoPickerInFlightState, false)
        // Inside this branch uri is smart-cast to a non-null Uri, so startAnalysis never receives
        // null. A null result ends the call after the flag reset, leaving clips, caches, playback
        // and remote selection as they were.
        if (uri != null) {
            // The remote selection is cleared before startAnalysis runs. That session is also
            // passed in, so it no longer holds a remote video when analysis of the local Uri
            // begins.
            remoteCameraSession.clearSelectedRemoteVideo()
            // Arguments are positional, and many share a type (MutableState<Boolean>,
            // MutableLongState, SnapshotStateList<Pair<Float, Float>>). A swapped pair still
            // compiles, so keep this order exactly in step with startAnalysis. The
            // trailing true takes its meaning from that parameter list (resetPlayerState).
            startAnalysis(
                downloadCoordinator,
                activity,
                scanUseCase,
                analysisResultCache,
                clips,
                nearMissClips,
                promotedNearMissIds,
                baseAnalyzedClips,
                timelineScanSegments,
                timelineNearMissSegments,
                timelineSelectedSegments,
                scope,
                analysisDepthState,
                scanRequestIdState,
                analysisStageState,
                analysisJobState,
                analysisStartMsState,
                analysisDurationMsState,
                playModeState,
                currentPositionMsState,
                videoDurationMsState,
                fullResumePositionMsState,
                selectedVideoState,
                mergeCandidateClipsUseCase,
                mergeOverlappingClipsUseCase,
                recentToastAtMs,
                selectedTemplateState,
                nearMissExpandedState,
                activeClipIdState,
                timelineFocusClipIdState,
                exportProgressState,
                exportingState,
                scanningState,
                scanProgressState,
                scanDiagnosticsState,
                analysisSourceVideoState,
                remoteCameraBrandRouter,
                remoteCameraSession,
                samplingPreview,
                samplingModeState,
                uri,
                true,
            )
        }
    }
}
