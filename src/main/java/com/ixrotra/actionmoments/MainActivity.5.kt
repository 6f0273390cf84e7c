package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast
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
import com.ixrotra.actionmoments.processing.buildAnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.processing.resetAnalysisRunCollections
import com.ixrotra.actionmoments.processing.resetAnalysisRunState
import com.ixrotra.actionmoments.processing.resetPlaybackForNewAnalysis
import com.ixrotra.actionmoments.processing.restoreCompletedAnalysisSnapshot
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Starts the analysis of targetUri: reuses a cached result for the same video and depth when
// there is one, otherwise resets the run state and launches a new analysis job.
internal fun AppScreen_startAnalysis(
    downloadCoordinator: RemoteDownloadCoordinator,
    activity: MainActivity,
    scanUseCase: ScanVideoUseCase,
    analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    scope: CoroutineScope,
    analysisDepthState: MutableState<AnalysisDepth>,
    scanRequestIdState: MutableLongState,
    analysisStageState: MutableState<AnalysisStage>,
    analysisJobState: MutableState<Job?>,
    analysisStartMsState: MutableLongState,
    analysisDurationMsState: MutableLongState,
    playModeState: MutableState<PlayMode>,
    currentPositionMsState: MutableLongState,
    videoDurationMsState: MutableLongState,
    fullResumePositionMsState: MutableLongState,
    selectedVideoState: MutableState<Uri?>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    recentToastAtMs: MutableMap<String, Long>,
    selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    nearMissExpandedState: MutableState<Boolean>,
    activeClipIdState: MutableState<String?>,
    timelineFocusClipIdState: MutableState<String?>,
    exportProgressState: MutableState<ExportSelectionUseCase.Progress?>,
    exportingState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    scanProgressState: MutableState<Float>,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    analysisSourceVideoState: MutableState<Uri?>,
    remoteCameraBrandRouter: RemoteCameraBrandRouter,
    remoteCameraSession: RemoteCameraSession,
    samplingPreview: SamplingPreviewController,
    samplingModeState: MutableState<SamplingMode>,
    targetUri: Uri,
    resetPlayerState: Boolean,
    progressBaseFraction: Float
) {
    FileLog.d(
        "Analysis",
        "startAnalysis target=$targetUri remote=${isRemoteMediaUri(targetUri)} " +
            "reset=$resetPlayerState depth=${analysisDepthState.value.name} " +
            "progressBase=$progressBaseFraction prevReqId=${scanRequestIdState.longValue} " +
            "prevStage=${analysisStageState.value} " +
            "prevAnalysisJob=${analysisJobState.value != null} " +
            downloadCoordinator.debugSnapshot()
    )
    if (!isRemoteMediaUri(targetUri)) {
        targetUri.path
            ?.takeIf { targetUri.scheme == null || targetUri.scheme == "file" }
            ?.let { path ->
                val file = File(path)
                if (!file.exists()) {
                    FileLog.w("Analysis", "startAnalysis aborted: local file missing path=$path")
                    Toast.makeText(activity, R.string.toast_cached_video_cleared, Toast.LENGTH_SHORT)
                        .show()
                    analysisStageState.value = AnalysisStage.ABORTED
                    // Stops before the old job is cancelled or the id is bumped, so a run already
                    // in progress keeps going.
                    return
                }
            }
    }
    // The previous job is cancelled before any shared state is reset, so it stops competing for
    // the collections cleared below.
    analysisJobState.value?.cancel()
    analysisJobState.value = null
    if (isRemoteMediaUri(targetUri)) {
        downloadCoordinator.resetPrefetch()
    }
    // Each run takes a new id. Every callback and every write after a suspension checks it, so a
    // run that has been superseded leaves the newer run's state alone. Cancellation alone is not
    // enough, because it only takes effect at suspension points.
    scanRequestIdState.longValue = scanRequestIdState.longValue + 1L
    val requestId = scanRequestIdState.longValue
    val analysisConfigSignature = scanUseCase.analysisConfigSignature(
        targetUri,
        analysisDepthState.value
    )
    // The config signature is part of the key, so changed scan settings miss the cache even for
    // the same video and depth.
    val cacheKey = buildAnalysisResultCacheKey(
        targetUri,
        analysisDepthState.value,
        analysisConfigSignature
    )
    // The start time is set before the cache check. On a hit, the duration comes from the restored
    // snapshot instead.
    analysisStartMsState.longValue = System.currentTimeMillis()
    analysisDurationMsState.longValue = 0L

    if (resetPlayerState) {
        resetPlaybackForNewAnalysis(
            targetUri,
            { playModeState.value = it },
            { currentPositionMsState.longValue = it },
            { videoDurationMsState.longValue = it },
            { fullResumePositionMsState.longValue = it },
            { selectedVideoState.value = it }
        )
    }

    // On a hit this returns before the stage is set or the collections are cleared. The restore
    // call supplies all of that state.
    analysisResultCache[cacheKey]?.let { cached ->
        FileLog.d("Analysis", "reusing cached analysis result for $targetUri depth=${analysisDepthState.value.name}")
        AppScreen_showThrottledToast(recentToastAtMs, activity, activity.getString(R.string.toast_reuse_last_analysis))
        restoreCompletedAnalysisSnapshot(
            cached,
            selectedTemplateState.value,
            scanUseCase,
            clips,
            nearMissClips,
            promotedNearMissIds,
            baseAnalyzedClips,
            timelineScanSegments,
            timelineNearMissSegments,
            timelineSelectedSegments,
            mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase,
            { nearMissExpandedState.value = it },
            { activeClipIdState.value = it },
            { timelineFocusClipIdState.value = it },
            { exportProgressState.value = it },
            { exportingState.value = it },
            { scanningState.value = it },
            { scanProgressState.value = it },
            { scanDiagnosticsState.value = it },
            { analysisStageState.value = it },
            { analysisDurationMsState.longValue = it },
            { videoDurationMsState.longValue = it }
        )
        analysisSourceVideoState.value = null
        return
    }

    analysisStageState.value = when {
        isRemoteMediaUri(targetUri) -> AnalysisStage.CACHING
        resetPlayerState -> AnalysisStage.LOADING_VIDEO
        else -> AnalysisStage.INITIALIZING
    }
    resetAnalysisRunCollections(
        clips,
        nearMissClips,
        promotedNearMissIds,
        baseAnalyzedClips,
        timelineScanSegments,
        timelineNearMissSegments,
        timelineSelectedSegments
    )
    resetAnalysisRunState(
        { nearMissExpandedState.value = it },
        { activeClipIdState.value = it },
        { timelineFocusClipIdState.value = it },
        { exportProgressState.value = it },
        { exportingState.value = it },
        { scanningState.value = it },
        { scanProgressState.value = it },
        { scanDiagnosticsState.value = it }
    )
    // For local files the progress bar starts at the base right away. Remote runs reach it with
    // the first download callback.
    if (progressBaseFraction > 0f && !isRemoteMediaUri(targetUri)) {
        scanProgressState.value = progressBaseFraction.coerceIn(0f, 1f)
    }

    analysisJobState.value = scope.launch {
        FileLog.d(
            "Analysis",
            "startAnalysis coroutine enter reqId=$requestId toUri=$targetUri " +
                "remote=${isRemoteMediaUri(targetUri)} ${downloadCoordinator.debugSnapshot()}"
        )
        val effectiveAnalyzeUri = if (!isRemoteMediaUri(targetUri)) {
            targetUri
        } else {
            analysisSourceVideoState.value = targetUri
            when (val resolved = downloadCoordinator.resolve(
                context = activity,
                scope = scope,
                remoteUri = targetUri,
                brandRouter = remoteCameraBrandRouter,
                cameraSession = remoteCameraSession,
                onProgress = { fraction ->
                    if (scanRequestIdState.longValue == requestId) {
                        // Maps the fraction onto the part of the bar left above the base. With
                        // base 0.2 and fraction 0.5, this gives 0.2 + 0.5 × 0.8 = 0.6.
                        scanProgressState.value =
                            (progressBaseFraction + fraction * (1f - progressBaseFraction))
                                .coerceIn(0f, 1f)
                    }
                },
                onOpenStart = {
                    if (scanRequestIdState.longValue == requestId) {
                        FileLog.d(
                            "Analysis",
                            "remote openAt streaming instant reqId=$requestId uri=$targetUri"
                        )
                        // The player can switch to the URI given here before the download has
                        // finished.
                        selectedVideoState.value = it
                    }
                }
            )) {
                is RemoteDownloadCoordinator.Resolution.File -> {
                    val localUri = Uri.fromFile(resolved.file)
                    FileLog.d(
                        "Analysis",
                        "remote resolved local uri reqId=$requestId local=$localUri " +
                            "sameAsCurrent=${localUri == selectedVideoState.value}"
                    )
                    // The local URI is returned even when the run is stale. The id check after the
                    // download then ends the job.
                    if (scanRequestIdState.longValue == requestId) {
                        selectedVideoState.value = localUri
                    }
                    localUri
                }
                else -> {
                    FileLog.w("Analysis", "remote cache failed reqId=$requestId uri=$targetUri")
                    // Cleanup only runs for the current request, so a newer run's stage and
                    // progress are not overwritten.
                    if (scanRequestIdState.longValue == requestId) {
                        Toast.makeText(
                            activity,
                            R.string.toast_remote_cache_failed,
                            Toast.LENGTH_LONG
                        ).show()
                        analysisStageState.value = AnalysisStage.ABORTED
                        scanningState.value = false
                        scanProgressState.value = 0f
                        analysisJobState.value = null
                    }
                    return@launch
                }
            }
        }
        // The download may have suspended long enough for another run to start.
        if (scanRequestIdState.longValue != requestId) return@launch

        scanningState.value = true
        // The depth and sampling mode are read now, not when the run started, so changes made
        // during a remote download take effect here.
        val snapshot = scanUseCase.scan(
            videoUri = effectiveAnalyzeUri,
            analysisDepth = analysisDepthState.value,
            samplingMode = samplingModeState.value,
            samplingPreview = samplingPreview,
            onProgress = { fraction, diagnostics ->
                if (scanRequestIdState.longValue == requestId) {
                    scanProgressState.value =
                        (progressBaseFraction + fraction * (1f - progressBaseFraction))
                            .coerceIn(0f, 1f)
                    scanDiagnosticsState.value = diagnostics
                }
            }
        )
        // The scan may have been superseded while it ran. Its result is then dropped and not
        // cached.
        if (scanRequestIdState.longValue != requestId) return@launch

        // A null snapshot means the scan failed. The run is marked aborted and nothing is cached.
        if (snapshot == null) {
            FileLog.w("Analysis", "analyzeVideo failed reqId=$requestId uri=$targetUri")
            analysisStageState.value = AnalysisStage.ABORTED
            scanningState.value = false
            scanProgressState.value = 0f
            analysisJobState.value = null
            return@launch
        }

        // The cache entry is stored before the restore, so the next start for the same key takes
        // the reuse path.
        analysisResultCache[cacheKey] = snapshot
        restoreCompletedAnalysisSnapshot(
            snapshot,
            selectedTemplateState.value,
            scanUseCase,
            clips,
            nearMissClips,
            promotedNearMissIds,
            baseAnalyzedClips,
            timelineScanSegments,
            timelineNearMissSegments,
            timelineSelectedSegments,
            mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase,
            { nearMissExpandedState.value = it },
            { activeClipIdState.value = it },
            { timelineFocusClipIdState.value = it },
            { exportProgressState.value = it },
            { exportingState.value = it },
            { scanningState.value = it },
            { scanProgressState.value = it },
            { scanDiagnosticsState.value = it },
            { analysisStageState.value = it },
            { analysisDurationMsState.longValue = it },
            { videoDurationMsState.longValue = it }
        )
        // This overwrites the duration set during the restore with this run's wall-clock time,
        // measured from the start time above.
        analysisDurationMsState.longValue = System.currentTimeMillis() - analysisStartMsState.longValue
        FileLog.d("Analysis", "scan completed: ${clips.size} clips for $targetUri")
        // Clearing the source URI and the job marks the run as finished.
        analysisSourceVideoState.value = null
        analysisJobState.value = null
    }
}
