package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import kotlin.math.roundToInt

/**
 * Turns a video into candidate clips: frames are sampled adaptively through
 * MediaMetadataRetriever (collectSignals), audio energy is scanned through MediaExtractor and
 * MediaCodec (AudioEnergyScanner), and the signals become clips (buildCandidatesFromSignals)
 * that the template engine may re-rank. The pipeline itself lives in the `ClipRecallEngine.`
 * extensions of ClipRecallOrchestrator.kt and ClipSignalGenerator.kt.
 */
class ClipRecallEngine(
    private val context: Context,
    val config: RecallConfig = RecallConfig(),
) {
    internal val audioScanner = AudioEnergyScanner(context)
    internal val qualityFilter = ClipQualityFilter(config)
    internal val duplicationFilter = ClipDuplicationFilter(config)
    internal val templateEngine = PreferenceTemplateEngine()

    fun recall(uri: Uri): List<CandidateClip> =
        runRecall(uri, PreferenceTemplateEngine.Template.NEUTRAL, onPartial = null, streaming = false)

    fun recallWithTemplate(uri: Uri, template: PreferenceTemplateEngine.Template): List<CandidateClip> =
        runRecall(uri, template, onPartial = null, streaming = false)

    fun recallStreaming(uri: Uri, onPartial: (PartialRecall) -> Unit): List<CandidateClip> =
        runRecall(uri, PreferenceTemplateEngine.Template.NEUTRAL, onPartial, streaming = true)

    fun recallStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        onPartial: (PartialRecall) -> Unit,
    ): List<CandidateClip> = runRecall(uri, template, onPartial, streaming = true)

    /**
     * Re-ranks already analysed clips for [template] without a new scan. Bonuses of an earlier
     * template or rerank are taken off first, so applying a template twice gives the same scores.
     * Null rerank settings fall back to the config.
     */
    fun applyTemplate(
        candidates: List<CandidateClip>,
        template: PreferenceTemplateEngine.Template,
        aiRerankEnabled: Boolean? = null,
        aiRerankWeight: Double? = null,
        aiRerankMaxAdjustment: Int? = null,
    ): List<CandidateClip> {
        val base = candidates.map { clip ->
            val score = (clip.score - clip.templateBonus - clip.aiBonus).coerceIn(0, 100)
            clip.copy(score = score, confidence = score / 100f, templateBonus = 0, aiBonus = 0)
        }
        val templated = templateEngine.apply(
            template = template,
            candidates = base.map { clip ->
                PreferenceTemplateEngine.TemplatedClip(
                    id = clip.id,
                    baseScore = clip.score,
                    reason = clip.reason,
                    reasons = clip.reasons,
                    signalStrength = clip.signalProfile.primarySignalStrength(),
                    signalProfile = clip.signalProfile,
                    qualityTags = clip.qualityTags,
                    noveltyBonus = clip.noveltyBonus,
                )
            },
        )
        val withTemplate = base.map { clip ->
            val bonus = templated.scoreAdjustments[clip.id] ?: 0
            val score = (clip.score + bonus).coerceIn(0, 100)
            clip.copy(score = score, confidence = score / 100f, templateBonus = bonus)
        }
        val rerankConfig = config.copy(
            aiRerankEnabled = aiRerankEnabled ?: config.aiRerankEnabled,
            aiRerankWeight = aiRerankWeight ?: config.aiRerankWeight,
            aiRerankMaxAdjustment = aiRerankMaxAdjustment ?: config.aiRerankMaxAdjustment,
        )
        return aiRerank(withTemplate, rerankConfig).clips.sortedByDescending { it.score }
    }

    /**
     * Opens the source, reads its duration and runs the pipeline. A video without a duration gives
     * no clips; a source that cannot be opened throws. Audio is scanned up front unless the policy
     * defers it (remote streaming), in which case buildRecall scans it after the frames.
     */
    private fun runRecall(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        onPartial: ((PartialRecall) -> Unit)?,
        streaming: Boolean,
    ): List<CandidateClip> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSourceCompat(context, uri)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            if (durationMs <= 0L) return emptyList()
            val audioWanted = config.audioAnalysisEnabled && ClipRecallSamplingPolicy.shouldScanAudio(uri, config)
            val deferAudio = audioWanted && ClipRecallSamplingPolicy.shouldDeferAudioScan(uri, streaming, config)
            val audioScan = if (audioWanted && !deferAudio) {
                audioScanner.scan(uri, durationMs, ClipRecallSamplingPolicy.resolveAudioScanConfig(uri, config))
            } else {
                AudioEnergyScanner.ScanResult(emptyList(), 500L)
            }
            return buildRecall(
                uri = uri,
                durationMs = durationMs,
                retriever = retriever,
                onPartial = onPartial,
                template = template,
                audioScan = audioScan,
                deferAudioScan = deferAudio,
            )
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** The time at [fraction] of the way from [startMs] to [endMs], rounded to the millisecond. */
    internal fun interpolate(startMs: Long, endMs: Long, fraction: Double): Long =
        startMs + ((endMs - startMs) * fraction).roundToInt().toLong()

    /**
     * The strategy by duration: short videos (under coarseLongVideoDurationMs) sample densely and
     * need no anchors; medium videos (under longVideoDurationMs) add three stage anchors; long
     * videos sample more coarsely, allow more candidates and add five anchors.
     */
    internal fun resolveStrategy(durationMs: Long): RecallStrategy = when {
        durationMs < config.coarseLongVideoDurationMs -> RecallStrategy(
            tier = RecallStrategy.Tier.SHORT,
            maxCandidates = 6,
            anchorFractions = emptyList(),
            targetSegmentMs = 5_000L,
            sampleIntervalMs = 400L,
        )
        durationMs < config.longVideoDurationMs -> RecallStrategy(
            tier = RecallStrategy.Tier.MEDIUM,
            maxCandidates = 10,
            anchorFractions = listOf(0.25, 0.5, 0.75),
            targetSegmentMs = 6_000L,
            sampleIntervalMs = 1_000L,
        )
        else -> RecallStrategy(
            tier = RecallStrategy.Tier.LONG,
            maxCandidates = 16,
            anchorFractions = listOf(0.1, 0.3, 0.5, 0.7, 0.9),
            targetSegmentMs = 8_000L,
            sampleIntervalMs = 2_500L,
        )
    }

    /** Clip length: the strategy's target within [segmentMinDurationMs, maxSegmentDurationMs], never longer than the video. */
    internal fun computeSegmentMs(durationMs: Long, strategy: RecallStrategy): Long {
        val upper = maxOf(config.segmentMinDurationMs, config.maxSegmentDurationMs)
        return strategy.targetSegmentMs
            .coerceIn(config.segmentMinDurationMs, upper)
            .coerceAtMost(durationMs.coerceAtLeast(1L))
    }

    /** One sample per strategy interval plus the end frame, within [2, maxSampleCount]. */
    internal fun computeSampleCount(durationMs: Long, strategy: RecallStrategy): Int {
        if (durationMs <= 0L) return 0
        val intervalMs = strategy.sampleIntervalMs.coerceAtLeast(1L)
        return (durationMs / intervalMs + 1L).coerceIn(2L, config.maxSampleCount.toLong()).toInt()
    }

    internal fun countAudioSignals(signals: List<SignalPoint>): Int = signals.count {
        it.reason == SignalReason.AUDIO_JUMP ||
            it.reason == SignalReason.AUDIO_SUSTAIN ||
            it.reason == SignalReason.AUDIO_BREAKOUT
    }

    /** Runs the rerank and never lets it fail the analysis: an error leaves the clips as they are. */
    internal fun applyAiRerankSafely(clips: List<CandidateClip>): RerankResult =
        runCatching { aiRerank(clips, config) }.getOrElse { RerankResult(clips, applied = false, adjustedCount = 0) }

    /**
     * The on-device rerank: a clip's own signal strength and novelty, centred on 0.5, move its
     * score by up to aiRerankMaxAdjustment * aiRerankWeight points. Disabled, it changes nothing.
     */
    private fun aiRerank(clips: List<CandidateClip>, rerankConfig: RecallConfig): RerankResult {
        if (!rerankConfig.aiRerankEnabled || clips.isEmpty()) {
            return RerankResult(clips, applied = false, adjustedCount = 0)
        }
        var adjusted = 0
        val reranked = clips.map { clip ->
            val evidence = clip.signalProfile.primarySignalStrength() * 0.7f + clip.signalProfile.noveltyRatio * 0.3f
            val bonus = ((evidence - 0.5f) * 2f * rerankConfig.aiRerankMaxAdjustment * rerankConfig.aiRerankWeight)
                .roundToInt()
            if (bonus != 0) adjusted += 1
            val score = (clip.score + bonus).coerceIn(0, 100)
            clip.copy(score = score, confidence = score / 100f, aiBonus = clip.aiBonus + bonus)
        }
        return RerankResult(reranked, applied = true, adjustedCount = adjusted)
    }

    internal data class RerankResult(
        val clips: List<CandidateClip>,
        val applied: Boolean,
        val adjustedCount: Int,
    )

    /** How a recall samples and how many candidates it may keep, chosen by duration. */
    internal data class RecallStrategy(
        val tier: Tier,
        val maxCandidates: Int,
        val anchorFractions: List<Double>,
        val targetSegmentMs: Long,
        val sampleIntervalMs: Long,
    ) {
        enum class Tier { SHORT, MEDIUM, LONG }
    }

    enum class AdaptiveSamplingMode { GOLDEN_RECURSIVE, UNIFORM }

    /** One snapshot of a running recall: progress in [0, 1], the clips so far and their diagnostics. */
    data class PartialRecall(
        val progress: Float,
        val clips: List<CandidateClip>,
        val diagnostics: PipelineDiagnostics,
    )

    /**
     * What one pipeline run measured, stage by stage: sampled frames, signals, candidates after each
     * step (raw, after suppression, after diversification and merging, final), quality tags and
     * duplicate suppression, the sampling density for the timeline, and timings.
     */
    data class PipelineDiagnostics(
        val samplePointCount: Int = 0,
        val motionSignalCount: Int = 0,
        val audioSignalCount: Int = 0,
        val rawCandidateCount: Int = 0,
        val suppressedCandidateCount: Int = 0,
        val mergedCandidateCount: Int = 0,
        val qualityTaggedCandidateCount: Int = 0,
        val qualityScorePenaltyTotal: Int = 0,
        val temporalSuppressedCandidateCount: Int = 0,
        val noveltyBonusTaggedCandidateCount: Int = 0,
        val phoneIndexBatchLoaded: Boolean = false,
        val phoneIndexMatchedCandidateCount: Int = 0,
        val phoneIndexRerankApplied: Boolean = false,
        val phoneIndexRerankAdjustedCandidateCount: Int = 0,
        val finalCandidateCount: Int = 0,
        val densityBins: List<Float> = emptyList(),
        val denseWindowRatios: List<Pair<Float, Float>> = emptyList(),
        val primarySampleRatios: List<Float> = emptyList(),
        val latestSampleRatio: Float? = null,
        val latestSampleTimeMs: Long? = null,
        val primarySamplingMs: Long = 0L,
        val secondarySamplingMs: Long = 0L,
        val deferredAudioScanMs: Long = 0L,
        val candidateBuildMs: Long = 0L,
        // Written by the screen: clips plus near-misses visible after the template was applied.
        val templateVisibleClips: Int = 0,
    ) {
        companion object {
            val EMPTY = PipelineDiagnostics()
        }
    }

    /** Every setting of the pipeline; the scanner's configs override some of them. */
    data class RecallConfig(
        // Duration tiers and clip lengths.
        val coarseLongVideoDurationMs: Long = 90_000L,
        val longVideoDurationMs: Long = 300_000L,
        val segmentMinDurationMs: Long = 1_800L,
        val maxSegmentDurationMs: Long = 8_000L,
        val maxSampleCount: Int = 240,
        val segmentPartMinDurationMs: Long = 1_000L,
        val segmentRefineStepMs: Int = 150,
        val refineStepMs: Int = 200,
        val segmentMinTargetCount: Int = 6,
        val segmentTargetCount: Int = 12,
        val minPeakWindowSamples: Int = 4,
        val coarseStrideSamples: Int = 6,
        val segmentDescriptorStrideSamples: Int = 2,
        val enableMotionSegmentFolding: Boolean = true,
        val enableVideoEventRefineBand: Boolean = false,
        val videoEventRefineBandMaxWidthSec: Double = 1.5,
        val dwellRadiusMs: Long = 400L,
        val dwellWindowMs: Long = 1_200L,
        val dwellBoostMax: Double = 0.6,
        val dwellSpeedDeltaCap: Double = 0.5,
        // Golden-ratio recursive sampling.
        val adaptiveSamplingMode: AdaptiveSamplingMode = AdaptiveSamplingMode.UNIFORM,
        val goldenRecursiveCoarseIntervalMs: Int = 1_000,
        val goldenRecursiveMidIntervalMs: Int = 600,
        val goldenRecursiveFineIntervalMs: Int = 300,
        val goldenRecursiveLevels: Int = 3,
        val goldenRecursiveMinDurationMs: Long = 20_000L,
        val goldenRecursiveMinEventScore: Double = 0.24,
        val goldenRecursiveSeedCount: Int = 5,
        val goldenRecursiveMinIntervalMs: Int = 200,
        val goldenRecursiveMaxRounds: Int = 4,
        val goldenRecursiveWindowMs: Long = 10_000L,
        val goldenRecursiveSpeedDeltaStartNormalized: Double = 0.032,
        val goldenRecursiveSpeedMapCurve: Double = 2.4,
        val goldenRecursiveMaxDepth: Int = 12,
        val goldenRecursiveMaxSpanMs: Long = 40_000L,
        val goldenMinRequiredDepth: Int = 2,
        val goldenMaxGapMs: Long = 4_000L,
        val goldenCoveragePriorityBoost: Double = 1.0,
        val goldenMarginalGainThreshold: Double = 0.08,
        // Adaptive interval probing and splitting.
        val minAdaptiveProbeCount: Int = 8,
        val primaryHardSampleCap: Int = 48,
        val bootstrapSplitDepth: Int = 2,
        val adaptiveMaxDepth: Int = 8,
        val adaptiveMinWindowMs: Long = 300L,
        val adaptiveForceSplitWindowMs: Long = 8_000L,
        val adaptiveForceMidpointWindowMs: Long = 6_000L,
        val adaptivePeakSplitThreshold: Double = 0.15,
        val adaptiveAverageSplitThreshold: Double = 0.1,
        val adaptiveEdgeSplitThreshold: Double = 0.2,
        val adaptiveProbeCountShort: Int = 6,
        val adaptiveProbeCountMedium: Int = 8,
        val adaptiveProbeCountLong: Int = 10,
        val adaptiveMediumProbeThresholdMs: Long = 120_000L,
        val adaptiveLongProbeThresholdMs: Long = 600_000L,
        val adaptiveChildMinProbeCount: Int = 2,
        val partialEmitInterval: Int = 2,
        val primaryPhaseProgressCap: Float = 0.8f,
        // Secondary sampling inside dense windows.
        val secondarySamplingEnabled: Boolean = true,
        val secondarySampleStepMs: Long = 250L,
        val secondaryMaxSamples: Int = 48,
        val secondaryProgressEmitInterval: Int = 4,
        val denseWindowMotionThreshold: Double = 0.1,
        // Frames.
        val sampleFrameSizePx: Int = 32,
        val lumaNormScale: Float = 40f,
        val textureNormScale: Double = 1_500.0,
        val centroidNormScale: Double = 0.25,
        val motionCoverageNormScale: Double = 0.3,
        val motionRegionDiffThreshold: Float = 18f,
        val motionCoverageThreshold: Double = 0.2,
        val centroidDominanceThreshold: Double = 0.45,
        val personMotionBiasStrength: Double = 1.0,
        val personVerticalContinuityBoost: Double = 0.25,
        val personNeighborhoodFloor: Double = 0.1,
        // Signals and candidates.
        val signalThreshold: Double = 0.12,
        val cameraMotionSignalThreshold: Double = 0.5,
        val personActionReasonThreshold: Float = 0.35f,
        val peakMinSeparationMs: Long = 1_500L,
        val sparseWindowMinMs: Long = 6_000L,
        val densityBinCount: Int = 48,
        val activeDensityThreshold: Float = 0.5f,
        val signalPerExtraCandidate: Int = 6,
        val denseCoveragePerExtraCandidate: Double = 0.25,
        val activeBinsPerExtraCandidate: Int = 8,
        val minAdaptiveCandidates: Int = 3,
        val maxAdaptiveCandidates: Int = 16,
        val overlapThreshold: Double = 0.5,
        val minDistinctReasons: Int = 2,
        val denseMergeEnabled: Boolean = true,
        val denseMergeGapMs: Long = 1_000L,
        val maxMergedClipMs: Long = 15_000L,
        // Quality tags and duplicate suppression.
        val darkLumaThreshold: Float = 40f,
        val brightLumaThreshold: Float = 225f,
        val lowTextureThreshold: Double = 0.02,
        val staticMotionThreshold: Double = 0.03,
        val qualityTagPenalty: Int = 6,
        val duplicateOverlapRatio: Double = 0.6,
        val sameReasonCrowdingMs: Long = 2_000L,
        val crowdingPenalty: Int = 4,
        val noveltyIsolationMs: Long = 10_000L,
        // Audio.
        val audioAnalysisEnabled: Boolean = true,
        val audioJumpThreshold: Double = 0.35,
        val audioSustainThreshold: Double = 0.6,
        val audioSustainMinConsecutiveBuckets: Int = 4,
        val audioBreakoutQuietThreshold: Double = 0.15,
        val audioBreakoutJumpThreshold: Double = 0.45,
        // AI rerank.
        val aiRerankEnabled: Boolean = false,
        val aiRerankWeight: Double = 0.5,
        val aiRerankMaxAdjustment: Int = 6,
        // Remote (http/https) sources.
        val remoteLocalityAwareSampling: Boolean = true,
        val remoteLocalityLookaheadCount: Int = 4,
        val remoteLocalityWindowMs: Long = 15_000L,
        val remoteSampleFrameSizePx: Int = 24,
        val remoteSyncFrameCacheBucketMs: Long = 500L,
        val remoteAudioSignalsEnabled: Boolean = true,
        val remoteAudioBucketMs: Long = 500L,
        val remoteAudioMinFramesPerBucket: Int = 2,
        val remoteAudioSmoothingRadius: Int = 1,
        val remoteAudioMaxScanBytes: Long = 8L * 1024L * 1024L,
    ) {
        /**
         * The user's learned bias on top of this config: a positive motion or sparse bias lowers the
         * signal and density thresholds (more motion found), a positive camera bias lowers the
         * camera-motion threshold, and a positive person bias weights person cells more.
         */
        fun applyBias(bias: LocalParamBias): RecallConfig = copy(
            signalThreshold = (signalThreshold - bias.motionThresholdBias * 0.1).coerceIn(0.02, 0.9),
            activeDensityThreshold = (activeDensityThreshold - bias.sparseThresholdBias * 0.2f).coerceIn(0.05f, 1f),
            cameraMotionSignalThreshold = (cameraMotionSignalThreshold - bias.cameraMotionBias * 0.2).coerceIn(0.05, 0.95),
            personMotionBiasStrength = (personMotionBiasStrength + bias.personActionBias).coerceAtLeast(0.0),
        )
    }
}
