/*
 * Bundles into one immutable value the state of a candidate-clip workspace: playback position and
 * length, source video details, candidate and near-miss clips, scan and timeline segment lists,
 * the chosen preference template and summary text, analysis progress and counts, export status,
 * and playback flags. It only holds data and has no behaviour of its own.
 */
package com.ixrotra.actionmoments.ui

import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/**
 * As a data class it gets equals, hashCode and copy, so a new state is made by calling copy with
 * only the changed properties. The properties from analysisDepth through skippedCandidateCount
 * have defaults (FAST, zero, null or false) and may be left out when constructing. Every other
 * property has no default and must be passed, including the nullable ones such as activeRange and
 * exportProgress.
 */
data class CandidateWorkspaceUiState(
    val currentPositionMs: Long,
    val totalMs: Long,
    val sourceVideoInfo: List<SourceVideoInfoItem>,

    val activeRange: Pair<Long, Long>?,

    val clips: List<CandidateClip>,
    val nearMissClips: List<CandidateClip>,

    val scanning: Boolean,
    val timelineScanSegments: List<Pair<Float, Float>>,
    val samplingDensityBins: List<Float>,
    val denseWindowRatios: List<Pair<Float, Float>>,
    val nearMissExpanded: Boolean,
    val timelineNearMissSegments: List<Pair<Float, Float>>,
    val timelineSelectedSegments: List<Pair<Float, Float>>,

    val selectedTemplateLabel: String,
    val selectedTemplate: PreferenceTemplateEngine.Template,
    val summaryPrimaryText: String,
    val analysisStage: AnalysisStage,
    val analysisDepth: AnalysisDepth = AnalysisDepth.FAST,
    val analysisDurationMs: Long = 0L,
    val analysisCheckedRatio: Float? = null,
    val analysisCheckedTimeMs: Long? = null,
    val cacheDownloadFraction: Float? = null,
    val backgroundDownloadActive: Boolean = false,
    val totalSampledCount: Int = 0,
    val generatedCandidateCount: Int = 0,
    val retainedCandidateCount: Int = 0,
    val skippedCandidateCount: Int = 0,

    val hasSelectedVideo: Boolean,
    val allSelected: Boolean,

    val exporting: Boolean,
    val exportProgress: ExportSelectionUseCase.Progress?,
    val exportEnabled: Boolean,

    val playbackLocked: Boolean,
    val playMode: PlayMode,
    val activeClipId: String?,
    val resolvedClipPlaybackId: String?,
    val timelineFocusClipId: String?,
    val isPlayerPlaying: Boolean,
)
