/*
 * Runs one analysis request for a video and publishes its progress and results into shared Compose
 * state. A remote source is first downloaded into a local cache, using the LRV file when an
 * Insta360 or GoPro URL mapping matches and prefetching the original in the background. If a
 * completed snapshot already exists for the downloaded file, it is restored and the run ends
 * early. Otherwise a streaming first pass feeds partial results through partialResultHandler, and
 * finalizeAnalysisCallback then applies the selected template before the snapshot is cached.
 * Writes to the shared state are guarded by comparing requestId with scanRequestIdState, so a run
 * that a newer request has replaced stops touching the UI. The finally block clears the analysis
 * source, duration and job handle only for the latest run, and it skips progress cleanup when a
 * snapshot was reused.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.camera.RemoteDownloadProgress
import com.ixrotra.actionmoments.camera.SupportedCameraWifiDetector
import com.ixrotra.actionmoments.camera.logLrvExperimentTiming
import com.ixrotra.actionmoments.camera.logLrvSwap
import com.ixrotra.actionmoments.camera.mapGoProOriginalToLrvName
import com.ixrotra.actionmoments.camera.mapGoProOriginalToLrvUrl
import com.ixrotra.actionmoments.camera.mapInsta360OriginalToLrvName
import com.ixrotra.actionmoments.camera.mapInsta360OriginalToLrvUrl
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.AnalysisPartialUiUpdate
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
import com.ixrotra.actionmoments.processing.buildAnalysisRequestValidator
import com.ixrotra.actionmoments.processing.buildAnalysisResultCacheKey
import com.ixrotra.actionmoments.processing.cleanupAnalysisProgressIfLatestRequest
import com.ixrotra.actionmoments.processing.finalizeAnalysisResultIfActive
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import com.ixrotra.actionmoments.processing.restoreCompletedAnalysisSnapshot
import com.ixrotra.actionmoments.processing.runFirstPassStreamingAnalysis
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import com.ixrotra.actionmoments.util.FileLog
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One instance serves one request. requestId is the number this run was started with, and
 * scanRequestIdState holds the newest request's number, so every guarded write compares the two.
 * The MutableState, MutableLongState and SnapshotStateList parameters are shared with the UI and
 * are written in place, not copied. progressBaseFraction marks where analysis progress starts on
 * the bar after a download phase.
 */
internal class StartAnalysisTask(
    private val targetUri: Uri,
    private val activity: MainActivity,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraSession: RemoteCameraSession,
    private val requestId: Long,
    private val resetPlayerState: Boolean,
    private val scope: CoroutineScope,
    private val scanUseCase: ScanVideoUseCase,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val cacheKey: AnalysisResultCacheKey,
    private val scanRequestIdState: MutableLongState,
    private val scanProgressState: MutableState<Float>,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val selectedVideoState: MutableState<Uri?>,
    private val analysisStageState: MutableState<AnalysisStage>,
    private val analysisSourceVideoState: MutableState<Uri?>,
    private val analysisDepthState: MutableState<AnalysisDepth>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    private val nearMissExpandedState: MutableState<Boolean>,
    private val activeClipIdState: MutableState<String?>,
    private val timelineFocusClipIdState: MutableState<String?>,
    private val exportProgressState: MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingState: MutableState<Boolean>,
    private val scanningState: MutableState<Boolean>,
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val analysisDurationMsState: MutableLongState,
    private val videoDurationMsState: MutableLongState,
    private val progressBaseFraction: Float,
    private val samplingPreview: SamplingPreviewController,
    private val analysisStartMsState: MutableLongState,
    private val samplingModeState: MutableState<SamplingMode>,
    private val analysisJobState: MutableState<Job?>,
) {
    // Suspends on the caller's coroutine through the download, the analysis and the finalize step.
    // Cancellation is logged and rethrown, so it still reaches the parent job. Any other Throwable
    // is caught, marks the stage ABORTED for the latest run and shows a toast, so the failure does
    // not propagate.
    suspend fun run() {
        // Starts as the requested URI and becomes the local cache URI for remote sources. It is
        // declared outside the try because the finally block compares the published source against
        // it.
        var preparedAnalysisUri = targetUri
        // Set only on the early return after a cached snapshot is restored. It stops the finally
        // block from overwriting the restored duration and from running progress cleanup over the
        // restored scanning state.
        var reusedAnalysisSnapshot = false
        // True only for remote sources. It gates the post-cache snapshot lookup, and it makes
        // partial progress start above the download share instead of at 0.
        var runHasCachePhase = false
        try {
            // A local source skips this whole block, so preparedAnalysisUri stays equal to
            // targetUri and no cache phase is opened.
            val analysisSourceIsRemote = targetUri.isRemoteMediaUri()
            if (analysisSourceIsRemote) {
                runHasCachePhase = true
                // 远端流程第一步始终是“下载到本地缓存”。
                val connectedCameraSsid = SupportedCameraWifiDetector.currentConnectedSsid(activity)
                // Example: a URI whose last segment is clip01.mp4 gives clip01.mp4 as the label,
                // while a missing or blank segment falls back to remote_analysis.mp4.
                val sourceLabel = targetUri.lastPathSegment
                    ?.substringAfterLast('/')
                    ?.takeIf { it.isNotBlank() }
                    ?: "remote_analysis.mp4"
                val originalDownloadUrl = targetUri.toString()
                // insta360 / gopro 任一 mapping 命中则走 LRV；
                // 双方都 null → 走原视频。
                val lrvUrl = mapInsta360OriginalToLrvUrl(originalDownloadUrl)
                    ?: mapGoProOriginalToLrvUrl(originalDownloadUrl)
                // Logged on every remote run, including when neither mapping matched and
                // lrvUrl is null.
                logLrvSwap(originalUrl = originalDownloadUrl, lrvUrl = lrvUrl)
                // The item id is also this URL, so an LRV run and an original run of the same clip
                // use different ids.
                val effectiveDownloadUrl = lrvUrl ?: originalDownloadUrl
                // Names are mapped in the same order as URLs. If neither mapping recognises the
                // name, the original label is kept even though the LRV URL is the one downloaded.
                val effectiveSourceLabel = if (lrvUrl != null) {
                    mapInsta360OriginalToLrvName(sourceLabel)
                        ?: mapGoProOriginalToLrvName(sourceLabel)
                        ?: sourceLabel
                } else {
                    sourceLabel
                }
                val remoteItem = CameraVideoItem(
                    displayName = effectiveSourceLabel,
                    downloadUrl = effectiveDownloadUrl,
                    id = effectiveDownloadUrl
                )
                // The timing covers only the router's prepare call, and the label shows whether
                // the LRV or the original was fetched.
                val experimentPrepareStartNs = System.nanoTime()
                // Opened before the download and closed right after it on success. If the download
                // throws, the catch block closes it instead, but only for the latest run.
                downloadCoordinator.beginCachePhase()
                // Suspends until the file is local. The callback drops progress events once a
                // newer request has taken scanRequestIdState, so a stale download cannot move the
                // current progress bar.
                val cacheResult = remoteCameraBrandRouter.prepareVideoForAnalysis(
                    currentSsid = connectedCameraSsid,
                    pendingGoProWifiSsid = remoteCameraSession.coordinatorPendingGoProSsid,
                    item = remoteItem,
                    onProgress = cacheDownloadProgressCallback(
                        expectedScanId = requestId,
                        downloadCoordinator = downloadCoordinator,
                        scanRequestIdState = scanRequestIdState,
                        scanProgressState = scanProgressState
                    )
                )
                downloadCoordinator.endCachePhase()
                // Converts nanoseconds to milliseconds by integer division. For example,
                // 2_345_678_901 ns becomes 2345 ms.
                val experimentPrepareMs = (System.nanoTime() - experimentPrepareStartNs) / 1_000_000L
                logLrvExperimentTiming(
                    label = if (lrvUrl != null) "prepare-lrv" else "prepare-original",
                    displayName = remoteItem.displayName,
                    elapsedMs = experimentPrepareMs,
                    extra = "fileSizeBytes=${cacheResult.fileSizeBytes} reused=${cacheResult.reusedExisting}",
                )
                // 后续分析只读“准备完成后的最终地址”。
                preparedAnalysisUri = cacheResult.uri
                if (cacheResult.reusedExisting) {
                    // The log keeps the remote URL, which the later analysis logs no longer show,
                    // since they only see the local URI.
                    FileLog.d("Analysis", "reusing on-disk cache for $originalDownloadUrl -> ${cacheResult.uri}")
                    showThrottledToast(recentToastAtMs, activity, activity.getString(R.string.toast_using_local_cache))
                }
                // Skipped for a stale run, so it never replaces the video or the stage that a
                // newer request has set. resetPlayerState only chooses which starting stage is
                // shown.
                if (scanRequestIdState.value == requestId) {
                    selectedVideoState.value = cacheResult.uri
                    analysisStageState.value = if (resetPlayerState) {
                        AnalysisStage.LOADING_VIDEO
                    } else {
                        AnalysisStage.INITIALIZING
                    }
                }
                // LRV 路径下分析源是 lrv，原视频在后台预取。
                if (lrvUrl != null && scanRequestIdState.value == requestId) {
                    // Launched in scope and not awaited, so analysis of the LRV starts without
                    // waiting for the original. The prefetch uses the original URL and the
                    // unmapped label.
                    downloadCoordinator.launchPrefetch(
                        scope = scope,
                        brandRouter = remoteCameraBrandRouter,
                        currentSsid = connectedCameraSsid,
                        pendingGoProSsid = remoteCameraSession.coordinatorPendingGoProSsid,
                        originalDownloadUrl = originalDownloadUrl,
                        originalDisplayName = sourceLabel,
                        logTag = MainActivity.TAG
                    )
                }
            }

            // Published before analysis starts, because the request validator built below compares
            // the current source with preparedAnalysisUri on each check.
            analysisSourceVideoState.value = preparedAnalysisUri
            // A remote run whose prepared URI equals targetUri skips this lookup. The key is
            // rebuilt from the local URI, the current depth and that URI's config signature, so it
            // matches snapshots stored under the cached file rather than the remote URL.
            if (runHasCachePhase && preparedAnalysisUri != targetUri) {
                val cachedAnalysis = analysisResultCache[buildAnalysisResultCacheKey(
                    uri = preparedAnalysisUri,
                    depth = analysisDepthState.value,
                    analysisConfigSignature = scanUseCase.analysisConfigSignature(
                        uri = preparedAnalysisUri,
                        analysisDepth = analysisDepthState.value
                    )
                )]
                if (cachedAnalysis != null) {
                    FileLog.d(
                        "Analysis",
                        "reusing cached analysis result post-cache uri=$preparedAnalysisUri depth=${analysisDepthState.value.name}"
                    )
                    // Throttled through recentToastAtMs like the cache-reuse toast above, so
                    // repeated restores do not stack toasts.
                    showThrottledToast(recentToastAtMs, activity, activity.getString(R.string.toast_reuse_last_analysis))
                    // The restore sets the stage, the scanning flag, the progress, the diagnostics
                    // and both durations through the setters. It receives the currently selected
                    // template separately from the cached snapshot.
                    restoreCompletedAnalysisSnapshot(
                        snapshot = cachedAnalysis,
                        template = selectedTemplateState.value,
                        scanUseCase = scanUseCase,
                        clips = clips,
                        nearMissClips = nearMissClips,
                        promotedNearMissIds = promotedNearMissIds,
                        baseAnalyzedClips = baseAnalyzedClips,
                        timelineScanSegments = timelineScanSegments,
                        timelineNearMissSegments = timelineNearMissSegments,
                        timelineSelectedSegments = timelineSelectedSegments,
                        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                        setNearMissExpanded = { nearMissExpandedState.value = it },
                        setActiveClipId = { activeClipIdState.value = it },
                        setTimelineFocusClipId = { timelineFocusClipIdState.value = it },
                        setExportProgress = { exportProgressState.value = it },
                        setExporting = { exportingState.value = it },
                        setScanning = { scanningState.value = it },
                        setScanProgress = { scanProgressState.value = it },
                        setScanDiagnostics = { scanDiagnosticsState.value = it },
                        setAnalysisStage = { analysisStageState.value = it },
                        setAnalysisDurationMs = { analysisDurationMsState.longValue = it },
                        setVideoDurationMs = { videoDurationMsState.longValue = it }
                    )
                    // Cleared here, so in the finally block the source no longer equals
                    // preparedAnalysisUri and is not cleared a second time.
                    analysisSourceVideoState.value = null
                    reusedAnalysisSnapshot = true
                    // The finally block still runs after this return. The job handle is cleared
                    // for the latest run, but the duration and progress cleanup are skipped
                    // because reusedAnalysisSnapshot is now true.
                    return
                }
            }
            // 每次进入分析都读当前请求号，任何后台回调若发现不匹配就直接放弃更新，避免旧链路污染新结果。
            val isActiveAnalysisRequest = buildAnalysisRequestValidator(
                requestId = requestId,
                currentRequestId = { scanRequestIdState.value },
                currentAnalysisSource = { analysisSourceVideoState.value },
                expectedAnalysisSource = preparedAnalysisUri
            )
            // 仅测量分析阶段自身耗时：从这里起算到 pipeline 真正返回。
            val experimentAnalyzeStartNs = System.nanoTime()
            // 先执行第一轮流式分析，中间结果即时投喂界面。
            val firstPassCandidates = runFirstPassStreamingAnalysis(
                scope = scope,
                videoUri = preparedAnalysisUri,
                scanUseCase = scanUseCase,
                depth = analysisDepthState.value,
                firstPassMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
                template = { selectedTemplateState.value },
                resolveVideoDurationMs = { videoDurationMsState.longValue },
                isActiveAnalysisRequest = isActiveAnalysisRequest,
                onPartialResult = partialResultHandler(
                    runHasCachePhase = runHasCachePhase,
                    progressBaseFraction = progressBaseFraction,
                    baseAnalyzedClips = baseAnalyzedClips,
                    timelineScanSegments = timelineScanSegments,
                    timelineNearMissSegments = timelineNearMissSegments,
                    timelineSelectedSegments = timelineSelectedSegments,
                    samplingPreview = samplingPreview,
                    scope = scope,
                    activity = activity,
                    analysisStageState = analysisStageState,
                    scanProgressState = scanProgressState,
                    scanDiagnosticsState = scanDiagnosticsState,
                    clips = clips,
                    nearMissClips = nearMissClips,
                    promotedNearMissIds = promotedNearMissIds,
                    mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                    mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                    activeClipIdState = activeClipIdState,
                    analysisSourceVideoState = analysisSourceVideoState,
                    selectedVideoState = selectedVideoState,
                    isActiveAnalysisRequest = isActiveAnalysisRequest,
                    scanningState = scanningState
                )
            )
            // Checked again after the pass returns. A run that was replaced, or whose source
            // changed during analysis, keeps its result out of the UI and out of the cache, and
            // the finally block then handles its cleanup.
            if (isActiveAnalysisRequest()) {
                scanProgressState.value = 1f
                analysisStageState.value = AnalysisStage.COMPLETED
                // Measures wall-clock time since analysisStartMsState, which this task only reads
                // and never sets. A start later than now, for example after a clock change, is
                // coerced to 0.
                val durationMs = (System.currentTimeMillis() - analysisStartMsState.longValue).coerceAtLeast(0L)
                // Read before finalize runs, so this log shows the pass's own diagnostics. Counts
                // are logged as 0 while the diagnostics are null.
                val diag = scanDiagnosticsState.value
                Log.d("SamplingAnalysis", "[analysis] COMPLETED requestId=${requestId} depth=${analysisDepthState.value.name} mode=${samplingModeState.value.name} signals=${diag?.motionSignalCount ?: 0} audio=${diag?.audioSignalCount ?: 0} candidates=${diag?.finalCandidateCount ?: 0}")
                val experimentAnalyzeMs = (System.nanoTime() - experimentAnalyzeStartNs) / 1_000_000L
                logLrvExperimentTiming(
                    label = "analyze",
                    displayName = preparedAnalysisUri.lastPathSegment.orEmpty(),
                    elapsedMs = experimentAnalyzeMs,
                    extra = "candidates=${firstPassCandidates.size} signals=${diag?.motionSignalCount ?: 0}",
                )
                // The validator is evaluated once more and passed as a plain Boolean. Base clips
                // are first replaced with the first-pass list, and then the finalize callback
                // applies the template to that list.
                finalizeAnalysisResultIfActive(
                    isActiveAnalysisRequest = isActiveAnalysisRequest(),
                    candidates = firstPassCandidates,
                    setBaseAnalyzedClips = { candidates ->
                        baseAnalyzedClips.clear()
                        baseAnalyzedClips.addAll(candidates)
                    },
                    finalizeAnalysis = finalizeAnalysisCallback(
                        selectedTemplateState = selectedTemplateState,
                        baseAnalyzedClips = baseAnalyzedClips,
                        scanUseCase = scanUseCase,
                        timelineNearMissSegments = timelineNearMissSegments,
                        timelineSelectedSegments = timelineSelectedSegments,
                        videoDurationMsState = videoDurationMsState,
                        scanDiagnosticsState = scanDiagnosticsState,
                        clips = clips,
                        nearMissClips = nearMissClips,
                        promotedNearMissIds = promotedNearMissIds,
                        mergeCandidateClipsUseCase = mergeCandidateClipsUseCase,
                        mergeOverlappingClipsUseCase = mergeOverlappingClipsUseCase,
                        activeClipIdState = activeClipIdState
                    )
                )
                // Read after finalize, so the cached snapshot holds the diagnostics as the
                // template step left them. If they are still null, EMPTY is stored instead.
                val completedDiag = scanDiagnosticsState.value
                // Stored under the key given to the constructor, not the key built from the
                // prepared URI above. The snapshot holds the raw first-pass candidates and no
                // template.
                analysisResultCache[cacheKey] = CompletedAnalysisSnapshot(
                    candidates = firstPassCandidates,
                    diagnostics = completedDiag ?: ClipRecallEngine.PipelineDiagnostics.EMPTY,
                    analysisDurationMs = durationMs,
                    videoDurationMs = videoDurationMsState.longValue
                )
                FileLog.d(
                    "Analysis",
                    "COMPLETED requestId=$requestId depth=${analysisDepthState.value.name} " +
                            "clips=${firstPassCandidates.size} durationMs=$durationMs " +
                            "sampledFrames=${completedDiag?.samplePointCount ?: 0} " +
                            "signals=${completedDiag?.motionSignalCount ?: 0} " +
                            "audioSignals=${completedDiag?.audioSignalCount ?: 0} " +
                            "generated=${completedDiag?.rawCandidateCount ?: 0} " +
                            "postNms=${completedDiag?.suppressedCandidateCount ?: 0} " +
                            "diversified=${completedDiag?.mergedCandidateCount ?: 0} " +
                            "qualityTagged=${completedDiag?.qualityTaggedCandidateCount ?: 0} " +
                            "primaryMs=${completedDiag?.primarySamplingMs ?: 0} " +
                            "secondaryMs=${completedDiag?.secondarySamplingMs ?: 0} " +
                            "audioMs=${completedDiag?.deferredAudioScanMs ?: 0}"
                )
            }
        } catch (e: CancellationException) {
            // The stage and the cache phase are left as they are here. Clearing the source, the
            // job handle and the progress is left to the finally block. kotlinx.coroutines
            // cancellation uses this same exception type.
            FileLog.d(
                "Analysis",
                "CANCELLED requestId=$requestId stage=${analysisStageState.value} scanRequestId=${scanRequestIdState.value}"
            )
            // Rethrown so the coroutine finishes as cancelled rather than as completed.
            throw e
        } catch (t: Throwable) {
            // Only the latest run marks the stage ABORTED, so a stale failure cannot overwrite the
            // stage of the newer request that replaced it.
            if (scanRequestIdState.value == requestId) {
                analysisStageState.value = AnalysisStage.ABORTED
                // A failed download ends its cache phase here, so no cache band stays behind.
                downloadCoordinator.endCachePhase()
            }
            // Logged and shown for every failure, including stale runs. The toast uses the
            // exception message, or the class name when the message is null.
            FileLog.w(MainActivity.TAG, "remote analysis failed requestId=$requestId", t)
            Toast.makeText(
                activity,
                activity.getString(
                    R.string.toast_remote_analysis_failed,
                    t.message ?: t.javaClass.simpleName
                ),
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // Records whether the source still belongs to this run, which decides the clearing
            // step below.
            FileLog.d(
                "Analysis",
                "finally requestId=$requestId scanRequestId=${scanRequestIdState.value} stage=${analysisStageState.value} " +
                        "analysisSourceMatches=${analysisSourceVideoState.value == preparedAnalysisUri}"
            )
            // Cleared only while the source still belongs to this run, so a newer request's source
            // is left untouched. After a restore this check fails because the source was already
            // set to null.
            if (scanRequestIdState.value == requestId &&
                analysisSourceVideoState.value == preparedAnalysisUri
            ) {
                analysisSourceVideoState.value = null
            }
            // Only the latest run writes the duration and clears the job handle. A stale run
            // leaves both to the newer request.
            if (scanRequestIdState.value == requestId) {
                if (!reusedAnalysisSnapshot) {
                    // Computed without clamping, unlike the completed-run duration above. It is
                    // also written after failures and cancellations, so it reflects however long
                    // the run lasted.
                    analysisDurationMsState.longValue =
                        System.currentTimeMillis() - analysisStartMsState.longValue
                }
                analysisJobState.value = null
            }
            if (!reusedAnalysisSnapshot) {
                // Receives both ids along with setters for the scanning flag and the scan
                // segments. It is skipped after a restore, which has already set the scanning flag
                // itself.
                cleanupAnalysisProgressIfLatestRequest(
                    expectedScanId = requestId,
                    currentScanId = scanRequestIdState.value,
                    setScanning = { scanningState.value = it },
                    clearScanSegments = { timelineScanSegments.clear() }
                )
            }
        }
    }
}

/**
 * Download progress of the cache phase: while run expectedScanId is still the latest, the
 * coordinator records bytes and speed, and the progress bar fills its cache share
 * (CACHE_PROGRESS_SHARE) in proportion to the fraction downloaded. A progress without a known
 * fraction only feeds the speed.
 */
private fun cacheDownloadProgressCallback(
    expectedScanId: Long,
    downloadCoordinator: RemoteDownloadCoordinator,
    scanRequestIdState: MutableLongState,
    scanProgressState: MutableState<Float>,
): suspend (RemoteDownloadProgress) -> Unit = { progress ->
    if (scanRequestIdState.longValue == expectedScanId) {
        // Every event from the latest run reaches the coordinator, including events that have no
        // fraction.
        downloadCoordinator.recordCacheProgress(progress.bytesCopied, progress.fraction)
        // Example: a fraction of 1.2 is clamped to 1 and fills the whole cache share, while a
        // fraction of 0.5 fills half of it.
        progress.fraction?.let { fraction ->
            scanProgressState.value = (fraction.coerceIn(0f, 1f) * CACHE_PROGRESS_SHARE)
        }
    }
}

/**
 * End of a finished run: the selected template is applied to the base clips just stored, which
 * fills the candidate and near-miss lists, the timeline segments and the diagnostics.
 */
private fun finalizeAnalysisCallback(
    selectedTemplateState: MutableState<PreferenceTemplateEngine.Template>,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    scanUseCase: ScanVideoUseCase,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    videoDurationMsState: MutableLongState,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
): () -> Unit = {
    applyTemplateToCurrentBase(
        baseAnalyzedClips,
        scanUseCase,
        timelineNearMissSegments,
        timelineSelectedSegments,
        videoDurationMsState,
        scanDiagnosticsState,
        clips,
        nearMissClips,
        promotedNearMissIds,
        mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase,
        activeClipIdState,
        selectedTemplateState.value,
    )
}

/**
 * Partial results of the first, streaming pass, while the run is still the latest: the stage turns
 * ANALYZING, the base clips, scan segments and timeline follow the pass, the clip lists take the
 * templated partial result without shrinking (a later partial never removes a clip shown
 * earlier), and the progress bar fills the part above the cache share when a download came first.
 * The sampled-frame preview follows the latest sample.
 */
private fun partialResultHandler(
    runHasCachePhase: Boolean,
    progressBaseFraction: Float,
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    samplingPreview: SamplingPreviewController,
    scope: CoroutineScope,
    activity: MainActivity,
    analysisStageState: MutableState<AnalysisStage>,
    scanProgressState: MutableState<Float>,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
    analysisSourceVideoState: MutableState<Uri?>,
    selectedVideoState: MutableState<Uri?>,
    isActiveAnalysisRequest: () -> Boolean,
    scanningState: MutableState<Boolean>,
): (AnalysisPartialUiUpdate) -> Unit = { update ->
    if (isActiveAnalysisRequest()) {
        // Raised on every accepted partial, so the scanning flag is true while results are
        // streaming.
        scanningState.value = true
        analysisStageState.value = AnalysisStage.ANALYZING
        // Each partial carries complete lists, so each target is cleared and refilled rather than
        // appended to. Between the clear and the refill, the list is briefly empty for any reader.
        baseAnalyzedClips.clear()
        baseAnalyzedClips.addAll(update.baseAnalyzedClips)
        timelineScanSegments.clear()
        timelineScanSegments.addAll(update.scanSegments)
        timelineNearMissSegments.clear()
        timelineNearMissSegments.addAll(update.timelineSegments.nearMissSegments)
        timelineSelectedSegments.clear()
        timelineSelectedSegments.addAll(update.timelineSegments.selectedSegments)
        // Runs before the diagnostics are replaced, so applyClipResult sees the state still
        // holding the previous partial's diagnostics.
        applyClipResult(
            clips,
            nearMissClips,
            promotedNearMissIds,
            mergeCandidateClipsUseCase,
            mergeOverlappingClipsUseCase,
            activeClipIdState,
            scanDiagnosticsState,
            update.templatedPartial,
            allowShrink = false
        )
        scanDiagnosticsState.value = update.diagnostics
        // Example: with a cache phase and progressBaseFraction 0.3, a pass progress of 0.5 gives
        // 0.3 + 0.5 × 0.7 = 0.65. Without a cache phase the base is 0, so the bar equals the pass
        // progress.
        val base = if (runHasCachePhase) progressBaseFraction.coerceIn(0f, 1f) else 0f
        scanProgressState.value = (base + update.progress.coerceIn(0f, 1f) * (1f - base)).coerceIn(0f, 1f)
        // Prefers the analysis source and falls back to the selected video once the source has
        // been cleared. No capture is attempted without a video or a sample time.
        val video = analysisSourceVideoState.value ?: selectedVideoState.value
        val sampleMs = update.diagnostics.latestSampleTimeMs
        if (video != null && sampleMs != null) {
            // Receives the same validator that guards this handler, together with the scope it
            // launches into.
            samplingPreview.maybeCapture(scope, activity, video, sampleMs, isActiveAnalysisRequest)
        }
    }
}
