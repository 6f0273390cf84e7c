/*
 * Turns a template choice into state changes. On each pick, TemplateSelectedHandler hands several
 * inputs to handleTemplateSelectionChange: the new template, the previous one, the selected video
 * and whether base clips exist. It also passes three function objects that call may use.
 * TemplatePrefsHandler persists the choice, TemplateRescanHandler goes through
 * applyTemplateAction, and VideoPickedHandler runs analysis again through startAnalysis. Whatever
 * that call returns becomes the selected template. The rescan and reanalysis paths get the same
 * SnapshotStateList and MutableState instances, so either one writes into the clip lists, timeline
 * segments and flags the UI reads.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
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
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.SamplingPreviewController
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.handleTemplateSelectionChange
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds a reference to every state object and use case that the three follow-up paths need. Of
 * these, invoke reads only selectedTemplateState, selectedVideoState and baseAnalyzedClips
 * directly, and it only writes selectedTemplateState. The rest, prefs included, are just forwarded
 * to the handlers built in invoke. Because it implements the function type, an instance can be
 * passed wherever a (Template) -> Unit callback is expected.
 */
internal class TemplateSelectedHandler(
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val selectedTemplateState: androidx.compose.runtime.MutableState<com.ixrotra.actionmoments.processing.PreferenceTemplateEngine.Template>,
    private val selectedVideoState: androidx.compose.runtime.MutableState<Uri?>,
    private val prefs: SharedPreferences,
    private val scanUseCase: ScanVideoUseCase,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val videoDurationMsState: androidx.compose.runtime.MutableLongState,
    private val scanDiagnosticsState: androidx.compose.runtime.MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipIdState: androidx.compose.runtime.MutableState<String?>,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val activity: MainActivity,
    private val analysisResultCache: MutableMap<AnalysisResultCacheKey, CompletedAnalysisSnapshot>,
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    private val scope: CoroutineScope,
    private val analysisDepthState: androidx.compose.runtime.MutableState<AnalysisDepth>,
    private val scanRequestIdState: androidx.compose.runtime.MutableLongState,
    private val analysisStageState: androidx.compose.runtime.MutableState<AnalysisStage>,
    private val analysisJobState: androidx.compose.runtime.MutableState<Job?>,
    private val analysisStartMsState: androidx.compose.runtime.MutableLongState,
    private val analysisDurationMsState: androidx.compose.runtime.MutableLongState,
    private val playModeState: androidx.compose.runtime.MutableState<PlayMode>,
    private val currentPositionMsState: androidx.compose.runtime.MutableLongState,
    private val fullResumePositionMsState: androidx.compose.runtime.MutableLongState,
    private val recentToastAtMs: MutableMap<String, Long>,
    private val nearMissExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    private val timelineFocusClipIdState: androidx.compose.runtime.MutableState<String?>,
    private val exportProgressState: androidx.compose.runtime.MutableState<ExportSelectionUseCase.Progress?>,
    private val exportingState: androidx.compose.runtime.MutableState<Boolean>,
    private val scanningState: androidx.compose.runtime.MutableState<Boolean>,
    private val scanProgressState: androidx.compose.runtime.MutableState<Float>,
    private val analysisSourceVideoState: androidx.compose.runtime.MutableState<Uri?>,
    private val remoteCameraBrandRouter: RemoteCameraBrandRouter,
    private val remoteCameraSession: RemoteCameraSession,
    private val samplingPreview: SamplingPreviewController,
    private val samplingModeState: androidx.compose.runtime.MutableState<SamplingMode>,
) : (PreferenceTemplateEngine.Template) -> Unit {
    // Builds a new TemplatePrefsHandler, TemplateRescanHandler and VideoPickedHandler every time
    // this runs. So selectedTemplateSaver and applyTemplateAction are called again on each
    // selection, whichever handler ends up being used.
    override fun invoke(template: PreferenceTemplateEngine.Template) {
        // All arguments are evaluated before the assignment. So oldTemplate is the template
        // selected before this call, and selectedTemplateState still holds it while
        // handleTemplateSelectionChange and any handler it calls synchronously are running.
        // VideoPickedHandler receives that same state object and would see the old value then.
        // hasAnalyzedBaseClips is a snapshot taken at call time: false for an empty
        // baseAnalyzedClips, true with even one clip. The value stored is the one returned, so the
        // callee decides what ends up selected.
        selectedTemplateState.value = handleTemplateSelectionChange(
            template = template,
            oldTemplate = selectedTemplateState.value,
            selectedVideo = selectedVideoState.value,
            hasAnalyzedBaseClips = baseAnalyzedClips.isNotEmpty(),
            prefsHandler = TemplatePrefsHandler(prefs),
            rescanHandler = TemplateRescanHandler(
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
                activeClipIdState = activeClipIdState,
            ),
            reanalyzeHandler = VideoPickedHandler(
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
            ),
        )
    }
}

/**
 * Stores a picked template so that the next launch restores it (the same key AppScreen reads).
 */
internal class TemplatePrefsHandler(
    private val prefs: SharedPreferences,
) : (PreferenceTemplateEngine.Template) -> Unit {
    /**
     * selectedTemplateSaver(prefs) is evaluated once, when this handler is constructed, and every
     * later invoke reuses the function it returned. Since TemplateSelectedHandler builds a new
     * instance per selection, in practice it runs once per selection.
     */
    private val saveTemplate = selectedTemplateSaver(prefs)

    /**
     * Forwards the template unchanged. Because this overrides a (Template) -> Unit invoke with an
     * expression body, saveTemplate must return Unit for this to compile.
     */
    override fun invoke(template: PreferenceTemplateEngine.Template) = saveTemplate(template)
}

/**
 * Re-ranks the clips already analysed with another template, without a new scan.
 */
internal class TemplateRescanHandler(
    private val baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    private val scanUseCase: ScanVideoUseCase,
    private val timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    private val timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    private val videoDurationMsState: androidx.compose.runtime.MutableLongState,
    private val scanDiagnosticsState: androidx.compose.runtime.MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    private val mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    private val activeClipIdState: androidx.compose.runtime.MutableState<String?>,
) : (PreferenceTemplateEngine.Template) -> Unit {
    /**
     * applyTemplateAction is called at construction with twelve dependencies in positional order,
     * so the order must match its parameter list exactly. Swapping two arguments of the same type,
     * such as timelineNearMissSegments and timelineSelectedSegments, or clips and nearMissClips,
     * would still compile but would feed each list into the other's slot.
     */
    private val applyTemplate = applyTemplateAction(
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
    )

    /**
     * Each call reuses the function built at construction, so whatever applyTemplateAction
     * captured then is shared by every invoke on this instance.
     */
    override fun invoke(template: PreferenceTemplateEngine.Template) = applyTemplate(template)
}
