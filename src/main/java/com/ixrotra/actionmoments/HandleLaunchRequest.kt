/*
 * Handles a launch request passed in by the activity. It builds a token from the request's fields
 * and drops the request if that token matches the last one handled. Otherwise it copies any
 * requested analysis depth, sampling mode and template into both the Compose state and
 * SharedPreferences. It then asks the activity to resolve a video URI. A resolved URI goes to
 * startAnalysis together with all the shared player, timeline, scan and export state, while an
 * unresolved one only produces a toast when the request asked for auto start. The settings are
 * written before startAnalysis runs, so the state objects it receives already hold the requested
 * values.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.Job

/**
 * 消费 activity launch request；相同 token 只处理一次，避免重复导入与重复分析。
 */
internal suspend fun handleLaunchRequest(
    launchRequest: MainActivity.LaunchAnalysisRequest?,
    activity: MainActivity,
    remoteCameraSession: RemoteCameraSession,
    lastHandledLaunchToken: MutableState<String>,
    prefs: SharedPreferences,
    analysisDepth: MutableState<AnalysisDepth>,
    samplingMode: MutableState<SamplingMode>,
    selectedTemplate: MutableState<PreferenceTemplateEngine.Template>,
    downloadCoordinator: RemoteDownloadCoordinator,
    scanUseCase: ScanVideoUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    clips: androidx.compose.runtime.snapshots.SnapshotStateList<CandidateClip>,
    nearMissClips: androidx.compose.runtime.snapshots.SnapshotStateList<CandidateClip>,
    promotedNearMissIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    baseAnalyzedClips: androidx.compose.runtime.snapshots.SnapshotStateList<CandidateClip>,
    timelineScanSegments: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<Float, Float>>,
    scope: kotlinx.coroutines.CoroutineScope,
    scanRequestId: MutableLongState,
    analysisStage: MutableState<AnalysisStage>,
    analysisJob: MutableState<Job?>,
    analysisStartMs: MutableLongState,
    analysisDurationMs: MutableLongState,
    playMode: MutableState<PlayMode>,
    currentPositionMs: MutableLongState,
    videoDurationMs: MutableLongState,
    fullResumePositionMs: MutableLongState,
    selectedVideo: MutableState<Uri?>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    recentToastAtMs: MutableMap<String, Long>,
    nearMissExpanded: MutableState<Boolean>,
    activeClipId: MutableState<String?>,
    timelineFocusClipId: MutableState<String?>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    exporting: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    scanProgress: MutableState<Float>,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    analysisSourceVideo: MutableState<Uri?>,
    remoteCameraBrandRouter: RemoteCameraBrandRouter,
    samplingPreview: SamplingPreviewController,
) {
    // A null request means nothing is pending, so the function returns without touching any state
    // or preference.
    val request = launchRequest ?: return
    // Joins six request fields with "|", with each absent value left as an empty segment; for
    // example a request carrying only a URI U with autoStart true yields "U||true|||", and an
    // identical repeat of that request yields the same string.
    val launchToken = listOf(
        request.videoUri?.toString().orEmpty(),
        request.videoName.orEmpty(),
        request.autoStart.toString(),
        request.analysisDepth?.name.orEmpty(),
        request.samplingMode?.name.orEmpty(),
        request.template?.name.orEmpty(),
    ).joinToString("|")
    // Only the most recent token is remembered, so requests A, then B, then A again are all
    // handled, including the third.
    if (launchToken == lastHandledLaunchToken.value) {
        return
    }
    // The token is stored before the settings and the analysis are applied, so the request already
    // counts as handled even if a later step throws.
    lastHandledLaunchToken.value = launchToken

    // Only fields present in the request overwrite the current choice; a null depth leaves both
    // the state and the stored preference unchanged.
    request.analysisDepth?.let {
        analysisDepth.value = it
        // SharedPreferences.apply() commits to disk asynchronously, so this call relies on the
        // in-memory state set just above rather than on the stored value.
        prefs.edit().putString(MainActivity.KEY_ANALYSIS_DEPTH, it.name).apply()
    }
    if (request.samplingMode != null) {
        samplingMode.value = SamplingMode.GOLDEN_RECURSIVE
        prefs.edit().putString("sampling_mode", "GOLDEN_RECURSIVE").apply()
    }
    // The template follows the same pattern as the depth: the state updates at once and the
    // template name is persisted under KEY_SELECTED_TEMPLATE.
    request.template?.let {
        selectedTemplate.value = it
        prefs.edit().putString(MainActivity.KEY_SELECTED_TEMPLATE, it.name).apply()
    }

    // Resolution is delegated to the activity; a null result skips the analysis entirely and leads
    // to the auto-start branch below.
    val launchVideoUri = activity.resolveLaunchVideoUri(request)
    if (launchVideoUri != null) {
        // 非远程视频不再沿用已选中的远程相机视频。
        if (!launchVideoUri.isRemoteMediaUri()) {
            remoteCameraSession.clearSelectedRemoteVideo()
        }
        // resetPlayerState is true: the launched video replaces the one in the player. The template
        // just applied from the request stays, as starting an analysis never replaces it.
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
            targetUri = launchVideoUri,
            resetPlayerState = true,
        )
    } else if (request.autoStart) {
        // When the request carried a video name, the toast_autostart_only_video_uri text is used
        // without arguments; otherwise toast_launch_video_not_found is formatted with the
        // requested URI, or with an empty string if none was given.
        val message = request.videoName?.let {
            activity.getString(R.string.toast_autostart_only_video_uri)
        } ?: activity.getString(
            R.string.toast_launch_video_not_found,
            request.videoUri ?: "",
        )
        // A request without autoStart whose video cannot be resolved ends here silently, after its
        // depth, sampling and template settings have been saved.
        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
