/*
 * Finds candidate clips in a video URI by running a clip recall engine built from one of several
 * fixed configurations, then reorders each clip's reasons by the user's bias. Every scan method
 * follows the same path: prepareBias logs the media duration and returns userParamBias,
 * buildRecallEngine applies the current audio tuning to the chosen base config, biased layers the
 * bias on top unless it is neutral, the engine recalls clips, and applyReasonPreference reranks
 * their reasons. userParamBias and userFeedbackCount are mutable state read at the start of each
 * scan, so set them before calling.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

import com.ixrotra.actionmoments.feedback.BiasFusionEngine
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds

/**
 * The audio tuning provider is called anew for every engine built, so a changed tuning takes
 * effect on the next scan without rebuilding the scanner.
 */
class BaselineScanner(
    internal val context: Context,
    private val audioTuningProvider: () -> AudioTuningConfig = {
        AudioTuningConfig()
    },
) {
    // Base config for STANDARD with uniform sampling, used also by applyTemplateToCandidates; only
    // folding and audio are set, every other field keeps its RecallConfig default.
    private val recallConfigUniform = ClipRecallEngine.RecallConfig(
        enableMotionSegmentFolding = false,
        audioAnalysisEnabled = true,
    )

    // Used for STANDARD when GOLDEN_RECURSIVE sampling is requested; the refine band is off and
    // the recursive intervals step down from 820 to 520 to 260 ms over three levels.
    private val recallConfigGolden = ClipRecallEngine.RecallConfig(
        enableMotionSegmentFolding = false,
        enableVideoEventRefineBand = false,
        goldenRecursiveCoarseIntervalMs = 820,
        goldenRecursiveMidIntervalMs = 520,
        goldenRecursiveFineIntervalMs = 260,
        goldenRecursiveLevels = 3,
        goldenRecursiveMinDurationMs = 20000L,
        goldenRecursiveMinEventScore = 0.24,
        goldenRecursiveSeedCount = 5,
        adaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
        goldenRecursiveMinIntervalMs = 180,
        goldenRecursiveMaxRounds = 4,
        goldenRecursiveWindowMs = 10000L,
        goldenRecursiveSpeedDeltaStartNormalized = 0.032,
        goldenRecursiveSpeedMapCurve = 2.4,
        goldenRecursiveMaxDepth = 12,
        goldenRecursiveMaxSpanMs = 40000L,
        coarseLongVideoDurationMs = 90000L,
        segmentPartMinDurationMs = 1000L,
        segmentMinDurationMs = 1800L,
        segmentRefineStepMs = 150,
        dwellRadiusMs = 380L,
        dwellWindowMs = 900L,
        dwellBoostMax = 0.8,
        dwellSpeedDeltaCap = 0.65,
        audioAnalysisEnabled = true,
    )

    // Compared with recallConfigUniform this turns the video event refine band on at 1.25 s wide,
    // lowers the long-video threshold to 80000 ms, raises minimum segment lengths and refines in
    // 90 ms steps.
    private val fastRecallConfigUniform = ClipRecallEngine.RecallConfig(
        enableMotionSegmentFolding = false,
        enableVideoEventRefineBand = true,
        videoEventRefineBandMaxWidthSec = 1.25,
        coarseLongVideoDurationMs = 80000L,
        segmentPartMinDurationMs = 1400L,
        segmentMinDurationMs = 2200L,
        segmentRefineStepMs = 90,
        dwellRadiusMs = 320L,
        dwellWindowMs = 2400L,
        audioAnalysisEnabled = true,
    )

    // Every value matches recallConfigGolden, so FAST and STANDARD golden scans currently run with
    // the same parameters.
    private val fastRecallConfigGolden = ClipRecallEngine.RecallConfig(
        enableMotionSegmentFolding = false,
        enableVideoEventRefineBand = false,
        goldenRecursiveCoarseIntervalMs = 820,
        goldenRecursiveMidIntervalMs = 520,
        goldenRecursiveFineIntervalMs = 260,
        goldenRecursiveLevels = 3,
        goldenRecursiveMinDurationMs = 20000L,
        goldenRecursiveMinEventScore = 0.24,
        goldenRecursiveSeedCount = 5,
        adaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
        goldenRecursiveMinIntervalMs = 180,
        goldenRecursiveMaxRounds = 4,
        goldenRecursiveWindowMs = 10000L,
        goldenRecursiveSpeedDeltaStartNormalized = 0.032,
        goldenRecursiveSpeedMapCurve = 2.4,
        goldenRecursiveMaxDepth = 12,
        goldenRecursiveMaxSpanMs = 40000L,
        coarseLongVideoDurationMs = 90000L,
        segmentPartMinDurationMs = 1000L,
        segmentMinDurationMs = 1800L,
        segmentRefineStepMs = 150,
        dwellRadiusMs = 380L,
        dwellWindowMs = 900L,
        dwellBoostMax = 0.8,
        dwellSpeedDeltaCap = 0.65,
        audioAnalysisEnabled = true,
    )

    // The REFINED profile always uses this config, even when scanWithTemplate is asked for golden
    // sampling, because its sampling mode is left at the default.
    private val refinedRecallConfig = ClipRecallEngine.RecallConfig(
        maxSegmentDurationMs = 2400L,
        refineStepMs = 144,
        enableMotionSegmentFolding = false,
        segmentMinTargetCount = 10,
        segmentTargetCount = 16,
        minPeakWindowSamples = 6,
        coarseStrideSamples = 8,
        segmentDescriptorStrideSamples = 3,
        audioAnalysisEnabled = true,
    )

    private val biasFusionEngine = BiasFusionEngine()
    // Returned unchanged by prepareBias; a neutral bias leaves both the engine config and the clip
    // reasons untouched.
    var userParamBias: LocalParamBias = LocalParamBias()
    // Read only for the debug log in prepareBias.
    var userFeedbackCount: Int = 0

    // The engine passed in already carries audio tuning, so the bias is applied on top of the
    // tuned config; a neutral bias returns the same instance without building a new engine.
    private fun biased(engine: ClipRecallEngine, effectiveBias: LocalParamBias): ClipRecallEngine {
        return when {
            effectiveBias.isNeutral() -> engine
            else -> ClipRecallEngine(
                context = context,
                config = engine.config.applyBias(effectiveBias),
            )
        }
    }

    // Opens the media once through readDurationMs only to log its duration; the profile is logged
    // too, and neither changes the returned bias.
    private fun prepareBias(
        uri: Uri,
        profile: ScanSpeedProfile,
    ): LocalParamBias {
        val durationMs = readDurationMs(uri)
        Log.d(
            TAG,
            "prepareBias durationMs=$durationMs profile=$profile userFeedbackCount=$userFeedbackCount bias=$userParamBias",
        )
        return userParamBias
    }

    // Audio tuning is applied first, then biased may apply the user bias to the result.
    private fun buildRecallEngine(baseConfig: ClipRecallEngine.RecallConfig): ClipRecallEngine {
        return ClipRecallEngine(
            context = context,
            config = audioTuningProvider().applyTo(baseConfig),
        )
    }

    // Ranks reasons by signal strength plus bias. Example: personActionScore 0.2 and
    // personSupportScore 0.4 give 0.2 + 0.14 = 0.34, plus personActionBias 0.1 gives 0.44;
    // motionScore 0.5 and cameraMotionScore 0.3 give 0.5 − 0.135 = 0.365 for generic motion, plus
    // max(−0.05, 0.1 × 0.6) = 0.06 gives 0.425, so PERSON_ACTION becomes the primary reason.
    private fun applyReasonPreference(
        candidates: List<CandidateClip>,
        effectiveBias: LocalParamBias,
    ): List<CandidateClip> {
        if (candidates.isEmpty() || effectiveBias.isNeutral()) {
            return candidates
        }

        return candidates.map { clip ->
            val profile = clip.signalProfile
            // Insertion order matters because sortedByDescending is stable, so equal scores, such
            // as the three audio reasons sharing audioJumpScore, keep this order.
            val reasonScore = linkedMapOf(
                ClipReasonIds.PERSON_ACTION to profile.personActionScore + profile.personSupportScore * 0.35f,
                ClipReasonIds.CAMERA_MOTION to profile.cameraMotionScore,
                ClipReasonIds.GENERIC_MOTION to (profile.motionScore - profile.cameraMotionScore * 0.45f).coerceAtLeast(0f),
                ClipReasonIds.LUMA_JUMP to profile.visualCutScore,
                ClipReasonIds.CENTROID_JUMP to profile.centroidJumpScore,
                ClipReasonIds.AUDIO_JUMP to profile.audioJumpScore,
                ClipReasonIds.AUDIO_SUSTAIN to profile.audioJumpScore,
                ClipReasonIds.AUDIO_BREAKOUT to profile.audioJumpScore,
            )
            reasonScore[ClipReasonIds.PERSON_ACTION] = (reasonScore[ClipReasonIds.PERSON_ACTION] ?: 0f) + effectiveBias.personActionBias
            reasonScore[ClipReasonIds.CAMERA_MOTION] = (reasonScore[ClipReasonIds.CAMERA_MOTION] ?: 0f) + effectiveBias.cameraMotionBias
            // Generic motion takes the larger of the motion threshold bias and 60% of the sparse
            // threshold bias, not their sum.
            reasonScore[ClipReasonIds.GENERIC_MOTION] = (reasonScore[ClipReasonIds.GENERIC_MOTION] ?: 0f) +
                maxOf(effectiveBias.motionThresholdBias, effectiveBias.sparseThresholdBias * 0.6f)

            // Reasons the clip already has are lifted to at least 0.1, above the 0.08 cut, so none
            // of them is dropped; reasons not in the table are added with 0.1.
            clip.reasons.forEach { reason ->
                reasonScore[reason] = maxOf(reasonScore[reason] ?: 0f, 0.1f)
            }
            // The current primary reason gets a slightly higher floor of 0.12, so it wins over
            // other floored reasons when no signal score beats it.
            reasonScore[clip.reason] = maxOf(reasonScore[clip.reason] ?: 0f, 0.12f)

            // Drops weak reasons below 0.08 and orders the rest from strongest to weakest.
            val sortedReasons = reasonScore
                .filterValues { it >= 0.08f }
                .entries
                .sortedByDescending { it.value }
                .map { it.key }
            if (sortedReasons.isEmpty()) {
                clip
            } else {
                // The linked set removes duplicates while keeping first-insertion order: the top
                // reason, then the other ranked reasons, then any remaining clip reasons.
                val mergedReasons = linkedSetOf<String>().apply {
                    add(sortedReasons.first())
                    sortedReasons.forEach { add(it) }
                    clip.reasons.forEach { add(it) }
                }.toList()
                // Only the reason fields change; every other clip field is copied as is.
                clip.copy(
                    reason = sortedReasons.first(),
                    reasons = mergedReasons,
                )
            }
        }
    }

    // Always samples uniformly; the profile picks the FAST, STANDARD or REFINED base config.
    fun scan(
        uri: Uri,
        profile: ScanSpeedProfile = ScanSpeedProfile.STANDARD,
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, profile)
        val result = when (profile) {
            ScanSpeedProfile.FAST -> biased(buildRecallEngine(fastRecallConfigUniform), effectiveBias).recall(uri)
            ScanSpeedProfile.STANDARD -> biased(buildRecallEngine(recallConfigUniform), effectiveBias).recall(uri)
            ScanSpeedProfile.REFINED -> biased(buildRecallEngine(refinedRecallConfig), effectiveBias).recall(uri)
        }
        return applyReasonPreference(result, effectiveBias)
    }

    // The result depends only on the audio tuning signature; the URI and profile do not affect it.
    fun analysisSignature(
        uri: Uri,
        profile: ScanSpeedProfile,
    ): String {
        val audioTuning = audioTuningProvider()
        return "audio-on:${audioTuning.signature()}"
    }

    // Both the standard and the fast engine are built before the profile is checked, so one of
    // them goes unused on each call; REFINED ignores samplingMode and builds its own engine.
    fun scanWithTemplate(
        uri: Uri,
        profile: ScanSpeedProfile = ScanSpeedProfile.STANDARD,
        template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode = ClipRecallEngine.AdaptiveSamplingMode.UNIFORM,
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, profile)
        val standardEngine = when (samplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> buildRecallEngine(recallConfigUniform)
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> buildRecallEngine(recallConfigGolden)
        }
        val fastEngine = when (samplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> buildRecallEngine(fastRecallConfigUniform)
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> buildRecallEngine(fastRecallConfigGolden)
        }
        val result = when (profile) {
            ScanSpeedProfile.FAST -> biased(fastEngine, effectiveBias).recallWithTemplate(uri, template)
            ScanSpeedProfile.STANDARD -> biased(standardEngine, effectiveBias).recallWithTemplate(uri, template)
            ScanSpeedProfile.REFINED -> biased(buildRecallEngine(refinedRecallConfig), effectiveBias).recallWithTemplate(uri, template)
        }
        return applyReasonPreference(result, effectiveBias)
    }

    // Partial results go straight from the engine to onPartial, so only the final list passes
    // through applyReasonPreference.
    fun scanStandardStreaming(
        uri: Uri,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.STANDARD)
        val result = biased(buildRecallEngine(recallConfigUniform), effectiveBias).recallStreaming(uri, onPartial)
        return applyReasonPreference(result, effectiveBias)
    }

    fun scanStandardStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.STANDARD)
        val engine = when (samplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> buildRecallEngine(recallConfigUniform)
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> buildRecallEngine(recallConfigGolden)
        }
        val result = biased(engine, effectiveBias).recallStreamingWithTemplate(uri, template, onPartial)
        return applyReasonPreference(result, effectiveBias)
    }

    // Reranks existing candidates with the uniform standard config and current audio tuning but no
    // user bias; null AI rerank arguments are passed through for the engine to resolve.
    fun applyTemplateToCandidates(
        candidates: List<CandidateClip>,
        template: PreferenceTemplateEngine.Template,
        aiRerankEnabled: Boolean? = null,
        aiRerankWeight: Double? = null,
        aiRerankMaxAdjustment: Int? = null,
    ): List<CandidateClip> {
        return buildRecallEngine(recallConfigUniform).applyTemplate(
            candidates = candidates,
            template = template,
            aiRerankEnabled = aiRerankEnabled,
            aiRerankWeight = aiRerankWeight,
            aiRerankMaxAdjustment = aiRerankMaxAdjustment,
        )
    }

    // Same flow as scanStandardStreamingWithTemplate but with the FAST configs, the FAST profile
    // in the log, and partials reported before reason reranking.
    fun scanFastStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit,
    ): List<CandidateClip> {
        val effectiveBias = prepareBias(uri, ScanSpeedProfile.FAST)
        val engine = when (samplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> buildRecallEngine(fastRecallConfigUniform)
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> buildRecallEngine(fastRecallConfigGolden)
        }
        val result = biased(engine, effectiveBias).recallStreamingWithTemplate(uri, template, onPartial)
        return applyReasonPreference(result, effectiveBias)
    }

    // Returns 0 when the duration key is missing, is not a number, or when opening or reading the
    // source throws.
    fun readDurationMs(uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSourceCompat(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Throwable) {
            0L
        } finally {
            // Release runs on every path, and any failure while releasing is swallowed so it
            // cannot replace the returned duration.
            runCatching { retriever.release() }
        }
    }

    companion object {
        private const val TAG = "BaselineScanner"
    }
}
