package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/** Why a signal fired: a visual change between two frames, or an audio event. */
enum class SignalReason {
    LUMA_JUMP,
    CENTROID_JUMP,
    MOTION_SHIFT,
    AUDIO_JUMP,
    AUDIO_SUSTAIN,
    AUDIO_BREAKOUT,
}

/**
 * What one sampled frame looks like on a small grid: mean luma (0..255), luma variance, the
 * luma-weighted centroid (normalised 0..1), each cell's luma, and each cell's person likelihood.
 */
internal class FrameStats(
    val meanLuma: Float,
    val textureVar: Float,
    val centroidX: Double,
    val centroidY: Double,
    val gridWidth: Int,
    val gridHeight: Int,
    val sampledLumas: FloatArray,
    val sampledPersonLikelihood: FloatArray,
)

/** A time interval waiting in the adaptive sampler's queue. */
internal data class AdaptiveInterval(
    val startMs: Long,
    val endMs: Long,
    val depth: Int,
    val priority: Double,
)

/** An interval offered to the sampling policy; [score] ranks the choice and defaults to the priority. */
internal data class AdaptiveIntervalChoice(
    val startMs: Long,
    val endMs: Long,
    val depth: Int,
    val priority: Double,
    val score: Double = priority,
)

/** The sampler's verdict on one probed interval. */
internal data class WindowAnalysis(
    val priority: Double,
    val shouldSplit: Boolean,
    val marginalGain: Double = 0.0,
    val coverageRequired: Boolean = false,
)

/** A stretch of the timeline between primary samples; dense where the sampler found activity. */
internal data class SamplingWindow(
    val startMs: Long,
    val endMs: Long,
    val dense: Boolean,
)

/** Signals and quality samples gathered so far, with the sample times and phase timings. */
internal data class SignalCollection(
    val signals: List<SignalPoint>,
    val qualitySamples: List<ClipQualityFilter.SamplePoint>,
    val primarySampleTimes: List<Long> = emptyList(),
    val secondarySampleTimes: List<Long> = emptyList(),
    val latestPrimarySampleTimeMs: Long? = null,
    val primarySamplingMs: Long = 0L,
    val secondarySamplingMs: Long = 0L,
)

/** Where two frames differ: the (person-weighted) centroid of the change, its coverage, and how person-like it is. */
internal data class MotionRegion(
    val centroidX: Double,
    val centroidY: Double,
    val coverage: Double,
    val personAffinity: Double = 0.0,
)

internal data class MotionStrengthResult(
    val strength: Double,
    val reason: SignalReason,
    val region: MotionRegion,
    val cameraLikelihood: Double,
)

/** A candidate range before it becomes a clip. */
internal data class RawCandidate(
    val startMs: Long,
    val endMs: Long,
    val score: Int,
    val reasonId: String,
)

internal data class CandidateBuildResult(
    val clips: List<CandidateClip>,
    val diagnostics: ClipRecallEngine.PipelineDiagnostics,
)
