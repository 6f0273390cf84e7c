/*
 * Bundles one interim analysis result for the UI: analyzed and templated clips, scan and timeline
 * segments, diagnostics and progress.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

data class AnalysisPartialUiUpdate(
    val baseAnalyzedClips: List<CandidateClip>,
    val templatedPartial: List<CandidateClip>,
    val scanSegments: List<Pair<Float, Float>>,
    val timelineSegments: TimelineSegmentSet,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics,
    val progress: Float
)
