package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * The result of one finished analysis as the result cache keeps it: the clips the engine returned
 * before any template (a restore applies the current template), the run's diagnostics, how long
 * the analysis took and the video's duration.
 */
data class CompletedAnalysisSnapshot(
    val candidates: List<CandidateClip>,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics,
    val analysisDurationMs: Long,
    val videoDurationMs: Long,
)
