package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clips that score below this after the template are near-misses: listed apart from the candidates
 * and drawn as near-miss segments, until the user promotes one.
 */
internal const val NEAR_MISS_SCORE_THRESHOLD = 60

/** A re-rank of the base clips by a template, ready for the screen (see buildTemplateApplyUiUpdate). */
data class TemplateApplyUiUpdate(
    val templated: List<CandidateClip>,
    val timelineSegments: TimelineSegmentSet,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics?,
)

/**
 * Splits templated clips into the timeline's candidate ("selected") and near-miss segments, as
 * fractions of the video. The duration is at least the last clip end, so clips are never drawn
 * past the strip.
 */
internal fun buildTimelineSegmentSet(
    templated: List<CandidateClip>,
    videoDurationMs: Long,
): TimelineSegmentSet {
    val safeDuration = videoDurationMs
        .coerceAtLeast(templated.maxOfOrNull { it.endMs } ?: 0L)
        .coerceAtLeast(1L)
        .toFloat()
    val toSegment = { clip: CandidateClip ->
        (clip.startMs / safeDuration).coerceIn(0f, 1f) to (clip.endMs / safeDuration).coerceIn(0f, 1f)
    }
    val (primary, nearMiss) = templated.partition { it.score >= NEAR_MISS_SCORE_THRESHOLD }
    return TimelineSegmentSet(
        nearMissSegments = nearMiss.sortedBy { it.startMs }.map(toSegment),
        selectedSegments = primary.filter { it.selected }.sortedBy { it.startMs }.map(toSegment),
    )
}

/**
 * Re-ranks the base clips with template and builds what the screen shows from them: the templated
 * clips, the timeline segments and the diagnostics with the visible clip count (null diagnostics
 * stay null).
 */
fun buildTemplateApplyUiUpdate(
    baseResults: List<CandidateClip>,
    template: PreferenceTemplateEngine.Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMs: Long,
    currentDiagnostics: ClipRecallEngine.PipelineDiagnostics?,
): TemplateApplyUiUpdate {
    val templated = scanUseCase.applyTemplate(baseResults, template)
    return TemplateApplyUiUpdate(
        templated = templated,
        timelineSegments = buildTimelineSegmentSet(templated, videoDurationMs),
        diagnostics = currentDiagnostics?.copy(templateVisibleClips = templated.size),
    )
}

/**
 * Writes a (templated) result into the candidate and near-miss lists. Overlapping clips of the
 * result are joined first; then the result is merged with the clips on screen, so a clip that is the
 * same moment keeps its id and selection (with allowShrink false, clips missing from the result are
 * kept). Clips scoring at least NEAR_MISS_SCORE_THRESHOLD, and promoted ones, are candidates; the
 * rest are near-misses. Returns the active clip id if that clip is still listed, else null.
 */
fun applyClipResultToMutableState(
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    result: List<CandidateClip>,
    promotedNearMissIds: Set<String>,
    activeClipId: String?,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    allowShrink: Boolean,
    clipId: (CandidateClip) -> String,
): String? {
    val merged = mergeCandidateClipsUseCase(
        existing = clips + nearMissClips,
        incoming = mergeOverlappingClipsUseCase(result),
        allowShrink = allowShrink,
    )
    val (primary, nearMiss) = merged.partition {
        it.score >= NEAR_MISS_SCORE_THRESHOLD || clipId(it) in promotedNearMissIds
    }
    clips.clear()
    clips.addAll(primary)
    nearMissClips.clear()
    nearMissClips.addAll(nearMiss)
    return activeClipId?.takeIf { id -> merged.any { clipId(it) == id } }
}

/**
 * Shows a completed analysis (a fresh one or one from the result cache): its clips become the base
 * clips, the current template is applied to them, the lists and timeline are refilled and the run
 * state is set to COMPLETED with the snapshot's diagnostics and durations. Earlier promotions and
 * the scan segments of a run are cleared.
 */
fun restoreCompletedAnalysisSnapshot(
    snapshot: CompletedAnalysisSnapshot,
    template: PreferenceTemplateEngine.Template,
    scanUseCase: ScanVideoUseCase,
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    setNearMissExpanded: (Boolean) -> Unit,
    setActiveClipId: (String?) -> Unit,
    setTimelineFocusClipId: (String?) -> Unit,
    setExportProgress: (ExportSelectionUseCase.Progress?) -> Unit,
    setExporting: (Boolean) -> Unit,
    setScanning: (Boolean) -> Unit,
    setScanProgress: (Float) -> Unit,
    setScanDiagnostics: (ClipRecallEngine.PipelineDiagnostics?) -> Unit,
    setAnalysisStage: (AnalysisStage) -> Unit,
    setAnalysisDurationMs: (Long) -> Unit,
    setVideoDurationMs: (Long) -> Unit,
) {
    val uiUpdate = buildTemplateApplyUiUpdate(
        baseResults = snapshot.candidates,
        template = template,
        scanUseCase = scanUseCase,
        videoDurationMs = snapshot.videoDurationMs,
        currentDiagnostics = snapshot.diagnostics,
    )
    resetAnalysisRunCollections(
        clips,
        nearMissClips,
        promotedNearMissIds,
        baseAnalyzedClips,
        timelineScanSegments,
        timelineNearMissSegments,
        timelineSelectedSegments,
    )
    baseAnalyzedClips.addAll(snapshot.candidates)
    applyClipResultToMutableState(
        clips,
        nearMissClips,
        uiUpdate.templated,
        emptySet(),
        null,
        mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase,
        true,
    ) { it.id }
    timelineNearMissSegments.addAll(uiUpdate.timelineSegments.nearMissSegments)
    timelineSelectedSegments.addAll(uiUpdate.timelineSegments.selectedSegments)
    resetAnalysisRunState(
        setNearMissExpanded,
        setActiveClipId,
        setTimelineFocusClipId,
        setExportProgress,
        setExporting,
        setScanning,
        setScanProgress,
        setScanDiagnostics,
    )
    setScanProgress(1f)
    setScanDiagnostics(uiUpdate.diagnostics?.copy(templateVisibleClips = clips.size + nearMissClips.size))
    setAnalysisStage(AnalysisStage.COMPLETED)
    setAnalysisDurationMs(snapshot.analysisDurationMs)
    if (snapshot.videoDurationMs > 0L) {
        setVideoDurationMs(snapshot.videoDurationMs)
    }
}

/**
 * Puts the per-run screen state back to "nothing analysed yet": near-misses collapsed, no clip
 * playing or focused, no export in progress, not scanning, progress 0 and no diagnostics.
 */
fun resetAnalysisRunState(
    setNearMissExpanded: (Boolean) -> Unit,
    setActiveClipId: (String?) -> Unit,
    setTimelineFocusClipId: (String?) -> Unit,
    setExportProgress: (ExportSelectionUseCase.Progress?) -> Unit,
    setExporting: (Boolean) -> Unit,
    setScanning: (Boolean) -> Unit,
    setScanProgress: (Float) -> Unit,
    setScanDiagnostics: (ClipRecallEngine.PipelineDiagnostics?) -> Unit,
) {
    setNearMissExpanded(false)
    setActiveClipId(null)
    setTimelineFocusClipId(null)
    setExportProgress(null)
    setExporting(false)
    setScanning(false)
    setScanProgress(0f)
    setScanDiagnostics(null)
}

/**
 * A new template was picked. The same template changes nothing. Otherwise the choice is saved,
 * then analysed clips are re-ranked without a new scan, or, with none yet, the selected video is
 * analysed again. Returns the template to keep as selected.
 */
fun handleTemplateSelectionChange(
    template: PreferenceTemplateEngine.Template,
    oldTemplate: PreferenceTemplateEngine.Template,
    selectedVideo: Uri?,
    hasAnalyzedBaseClips: Boolean,
    prefsHandler: (PreferenceTemplateEngine.Template) -> Unit,
    rescanHandler: (PreferenceTemplateEngine.Template) -> Unit,
    reanalyzeHandler: (Uri) -> Unit,
): PreferenceTemplateEngine.Template {
    if (template == oldTemplate) {
        return oldTemplate
    }
    prefsHandler(template)
    when {
        hasAnalyzedBaseClips -> rescanHandler(template)
        selectedVideo != null -> reanalyzeHandler(selectedVideo)
    }
    return template
}

/**
 * One partial result of a streaming analysis as the screen takes it: the raw clips so far (the next
 * base clips), the same clips re-ranked by template, the scanned part of the timeline (0 to the
 * progress), the candidate and near-miss segments and the diagnostics with the visible clip count.
 */
fun buildAnalysisPartialUiUpdate(
    clips: List<CandidateClip>,
    progress: Float,
    diagnostics: ClipRecallEngine.PipelineDiagnostics,
    template: PreferenceTemplateEngine.Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMs: Long,
): AnalysisPartialUiUpdate {
    val safeProgress = progress.coerceIn(0f, 1f)
    val templated = scanUseCase.applyTemplate(clips, template)
    return AnalysisPartialUiUpdate(
        baseAnalyzedClips = clips,
        templatedPartial = templated,
        scanSegments = if (safeProgress > 0f) listOf(0f to safeProgress) else emptyList(),
        timelineSegments = buildTimelineSegmentSet(templated, videoDurationMs),
        diagnostics = diagnostics.copy(templateVisibleClips = templated.size),
        progress = safeProgress,
    )
}

/**
 * The first (streaming) pass of an analysis. The scan runs off the main thread at the chosen depth
 * and sampling mode without a template, so it returns the raw candidates. Each partial result is
 * handed to scope as its own job (applyPartialRecallIfActive), which drops it once the request is no
 * longer active and otherwise builds the UI update with the template and duration of that moment.
 */
suspend fun runFirstPassStreamingAnalysis(
    scope: CoroutineScope,
    videoUri: Uri,
    scanUseCase: ScanVideoUseCase,
    depth: AnalysisDepth,
    firstPassMode: ClipRecallEngine.AdaptiveSamplingMode,
    template: () -> PreferenceTemplateEngine.Template,
    resolveVideoDurationMs: () -> Long,
    isActiveAnalysisRequest: () -> Boolean,
    onPartialResult: (AnalysisPartialUiUpdate) -> Unit,
): List<CandidateClip> {
    val onPartial: (ClipRecallEngine.PartialRecall) -> Unit = { partial ->
        scope.launch {
            applyPartialRecallIfActive(
                shouldApply = isActiveAnalysisRequest,
                partial = partial,
                selectedTemplateProvider = template,
                scanUseCase = scanUseCase,
                videoDurationMsProvider = resolveVideoDurationMs,
                onPartialUpdate = onPartialResult
            )
        }
    }
    val neutral = PreferenceTemplateEngine.Template.NEUTRAL
    return withContext(Dispatchers.Default) {
        when (depth) {
            AnalysisDepth.FAST ->
                scanUseCase.runFastStreamingWithTemplate(videoUri, neutral, firstPassMode, onPartial)
            AnalysisDepth.STANDARD ->
                scanUseCase.runStandardStreamingWithTemplate(videoUri, neutral, firstPassMode, onPartial)
        }
    }
}
