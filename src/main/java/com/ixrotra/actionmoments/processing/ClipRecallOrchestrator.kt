/*
 * Turns sampled motion, audio and quality signals from a video into a list of scored candidate
 * clips. buildRecall works out the sampling settings from the duration and the URI. It then drives
 * signal collection and streams partial candidate lists through an optional callback, optionally
 * merges in a late audio scan, and builds the final list with timing diagnostics.
 * buildCandidatesFromSignals is the shared builder for both the partial and the final results: it
 * proposes anchor, peak and sparse-window candidates, prunes and merges them, then scores quality
 * and duplication. Template scoring and reranking run only when the template is not NEUTRAL.
 */
package com.ixrotra.actionmoments.processing

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import kotlin.math.max

/**
 * Runs the recall pipeline for a video, emitting partial results through [onPartial]
 * while signals are being collected and a final result once candidates are built.
 */
internal fun ClipRecallEngine.buildRecall(
    uri: Uri,
    durationMs: Long,
    retriever: MediaMetadataRetriever,
    onPartial: ((ClipRecallEngine.PartialRecall) -> Unit)?,
    template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL,
    audioScan: AudioEnergyScanner.ScanResult = AudioEnergyScanner.ScanResult(emptyList(), 500L),
    deferAudioScan: Boolean = false
): List<CandidateClip> {
    // The strategy drives both segment length and sample count, and the same strategy and
    // segmentMs go to every partial and final build, so clip windows are sized the same way in
    // every emission.
    val strategy = resolveStrategy(durationMs)
    val segmentMs = computeSegmentMs(durationMs, strategy)
    val sampleCount = computeSampleCount(durationMs, strategy)
    val sampleFrameSizePx = ClipRecallSamplingPolicy.resolveSampleFrameSizePx(uri, config)
    val frameRequestBucketMs = ClipRecallSamplingPolicy.resolveFrameRequestBucketMs(uri, config)
    val shouldScanAudio = ClipRecallSamplingPolicy.shouldScanAudio(uri, config)
    // Locality-aware sampling is requested only when the URI is remote and the config flag is on;
    // both must hold.
    val remoteLocalityAware = uri.isRemoteMediaUri() &&
        config.remoteLocalityAwareSampling
    // The progress callback rebuilds candidates from whatever signals exist so far. It emits once
    // progress reaches 1, once at least two primary samples exist, or, in GOLDEN_RECURSIVE mode,
    // as soon as one primary sample exists. With a null onPartial no partial build is done at all.
    val collection = collectSignals(
        durationMs = durationMs,
        sampleCount = sampleCount,
        retriever = retriever,
        audioScan = audioScan,
        sampleFrameSizePx = sampleFrameSizePx,
        frameRequestBucketMs = frameRequestBucketMs,
        onProgress = { partialSignals, progress ->
            if (onPartial == null) return@collectSignals
            val shouldEmit = progress >= 1f ||
                partialSignals.primarySampleTimes.size >= 2 ||
                (
                    config.adaptiveSamplingMode ==
                        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE &&
                        partialSignals.primarySampleTimes.isNotEmpty()
                    )
            if (!shouldEmit) return@collectSignals
            val partialCandidates = buildCandidatesFromSignals(
                durationMs = durationMs,
                strategy = strategy,
                segmentMs = segmentMs,
                signals = partialSignals.signals,
                qualitySamples = partialSignals.qualitySamples,
                primarySampleTimes = partialSignals.primarySampleTimes,
                latestPrimarySampleTimeMs = partialSignals.latestPrimarySampleTimeMs,
                template = template
            )
            onPartial(
                ClipRecallEngine.PartialRecall(
                    progress = progress,
                    clips = partialCandidates.clips,
                    diagnostics = partialCandidates.diagnostics
                )
            )
        },
        preferLocalitySampling = remoteLocalityAware
    )
    // The start time is always taken, but the elapsed value is reported only when deferAudioScan
    // is true; otherwise deferredAudioScanMs is 0.
    val deferredAudioStartedAt = SystemClock.elapsedRealtime()
    // A fresh audio scan runs here only when scanning was deferred and the sampling policy allows
    // audio for this URI; its signals are merged into a mutable copy of the collected signals. If
    // scanning was deferred but audio is not allowed, the collected signals pass through unchanged
    // and only the near-zero elapsed time is recorded.
    val deferredAudioSignals = if (deferAudioScan && shouldScanAudio) {
        mergeAudioSignals(
            videoSignals = collection.signals.toMutableList(),
            audioScan = audioScanner.scan(
                uri = uri,
                durationMs = durationMs,
                config = ClipRecallSamplingPolicy.resolveAudioScanConfig(uri, config)
            ),
            durationMs = durationMs
        )
    } else {
        collection.signals
    }
    val deferredAudioScanMs = if (deferAudioScan) {
        SystemClock.elapsedRealtime() - deferredAudioStartedAt
    } else {
        0L
    }
    val candidateBuildStartedAt = SystemClock.elapsedRealtime()
    // The final build uses the possibly audio-merged signals, while quality samples and primary
    // sample times come straight from the collection result.
    val built = buildCandidatesFromSignals(
        durationMs = durationMs,
        strategy = strategy,
        segmentMs = segmentMs,
        signals = deferredAudioSignals,
        qualitySamples = collection.qualitySamples,
        primarySampleTimes = collection.primarySampleTimes,
        latestPrimarySampleTimeMs = collection.latestPrimarySampleTimeMs,
        template = template
    )
    val candidateBuildMs = SystemClock.elapsedRealtime() - candidateBuildStartedAt
    // Sampling and timing fields from this run replace those fields in the builder's diagnostics;
    // every other diagnostic field is kept.
    val diagnostics = built.diagnostics.copy(
        primarySamplingMs = collection.primarySamplingMs,
        secondarySamplingMs = collection.secondarySamplingMs,
        deferredAudioScanMs = deferredAudioScanMs,
        candidateBuildMs = candidateBuildMs
    )
    // The final emission always carries progress 1 and the timing-enriched diagnostics, even if
    // the progress callback already emitted at progress 1.
    onPartial?.invoke(
        ClipRecallEngine.PartialRecall(
            progress = 1f,
            clips = built.clips,
            diagnostics = diagnostics
        )
    )
    // Only the clips are returned; callers see diagnostics only through onPartial.
    return built.clips
}
/**
 * Called once per partial emission and once for the final result, so every input list may be short
 * or empty. The returned diagnostics count candidates at each stage of the pipeline.
 */
internal fun ClipRecallEngine.buildCandidatesFromSignals(
    durationMs: Long,
    strategy: ClipRecallEngine.RecallStrategy,
    segmentMs: Long,
    signals: List<SignalPoint>,
    qualitySamples: List<ClipQualityFilter.SamplePoint> = emptyList(),
    primarySampleTimes: List<Long> = emptyList(),
    latestPrimarySampleTimeMs: Long? = null,
    template: PreferenceTemplateEngine.Template = PreferenceTemplateEngine.Template.NEUTRAL
): CandidateBuildResult {
    val samplingWindows = buildSamplingWindows(
        qualitySamples = qualitySamples,
        durationMs = durationMs
    )
    val densityBins = buildDensityBins(
        qualitySamples = qualitySamples,
        durationMs = durationMs
    )
    val denseWindowRatios = samplingWindows
        .filter { it.dense }
        .map { window ->
            val safeDurationMs = durationMs.coerceAtLeast(1L).toFloat()
            val startRatio = (window.startMs.toFloat() / safeDurationMs).coerceIn(0f, 1f)
            val endRatio = (window.endMs.toFloat() / safeDurationMs).coerceIn(0f, 1f)
            startRatio to endRatio
        }
    // Sample times become duration fractions clamped to 0..1; duplicates are removed and the
    // result is sorted for the diagnostics.
    val primarySampleRatios = primarySampleTimes
        .map { sampleTimeMs ->
            val safeDurationMs = durationMs.coerceAtLeast(1L).toFloat()
            (sampleTimeMs.toFloat() / safeDurationMs).coerceIn(0f, 1f)
        }
        .distinct()
        .sorted()
    // An explicit latest time takes priority; otherwise the last entry of primarySampleTimes in
    // list order is used, and with neither the ratio stays null.
    val latestSampleTimeMs = latestPrimarySampleTimeMs ?: primarySampleTimes.lastOrNull()
    val latestSampleRatio = latestSampleTimeMs?.let { sampleTimeMs ->
        (sampleTimeMs.toFloat() / durationMs.coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f)
    }
    // The budget caps how many candidates survive suppression and reason diversification below.
    val candidateBudget = computeAdaptiveCandidateBudget(
        strategy = strategy,
        durationMs = durationMs,
        signals = signals,
        samplingWindows = samplingWindows,
        densityBins = densityBins
    )
    val peaks = pickLocalPeaks(signals)
    val rawCandidates = mutableListOf<RawCandidate>()
    // Anchor candidates come from the strategy's fixed fractions and do not depend on the signals.
    rawCandidates += buildAnchorCandidates(
        durationMs = durationMs,
        segmentMs = segmentMs,
        anchors = strategy.anchorFractions
    )
    rawCandidates += peaks.map { peak ->
        val start = (peak.centerMs - segmentMs / 2).coerceIn(0L, max(0L, durationMs - 1_000L))
        val end = (start + segmentMs).coerceAtMost(durationMs)
        // Strength maps linearly onto 58..100 and is clamped to 55..98. For example, strength 0.5
        // gives 79, and strength 1 gives 100, which is clamped to 98.
        val score = (58 + peak.strength * 42).toInt().coerceIn(55, 98)
        RawCandidate(
            startMs = start,
            endMs = end,
            score = score,
            reasonId = when (peak.reason) {
                SignalReason.LUMA_JUMP -> ClipReasonIds.LUMA_JUMP
                SignalReason.CENTROID_JUMP -> ClipReasonIds.CENTROID_JUMP
                SignalReason.AUDIO_JUMP -> ClipReasonIds.AUDIO_JUMP
                SignalReason.AUDIO_SUSTAIN -> ClipReasonIds.AUDIO_SUSTAIN
                SignalReason.AUDIO_BREAKOUT -> ClipReasonIds.AUDIO_BREAKOUT
                else -> if (peak.cameraAffinity >= config.cameraMotionSignalThreshold) {
                    ClipReasonIds.CAMERA_MOTION
                } else {
                    ClipReasonIds.GENERIC_MOTION
                }
            }
        )
    }
    // Sparse-window motion candidates are added last, so rawCandidates holds anchors, then peaks,
    // then these.
    rawCandidates += buildSparseWindowMotionCandidates(
        durationMs = durationMs,
        segmentMs = segmentMs,
        samplingWindows = samplingWindows,
        qualitySamples = qualitySamples
    )
    val deduped = nonMaximumSuppression(rawCandidates, candidateBudget, config.overlapThreshold)
    // Diversification runs after suppression with the same budget; the start-time sort puts
    // candidates in time order before dense merging.
    val diversified = diversifyByReason(deduped, candidateBudget, config.minDistinctReasons)
        .sortedBy { it.startMs }
    val merged = mergeDenseCandidates(
        candidates = diversified,
        denseMergeEnabled = config.denseMergeEnabled,
        denseMergeGapMs = config.denseMergeGapMs,
        maxMergedClipMs = config.maxMergedClipMs
    )
    // Each clip's index is its position after merging, and quality is judged from samples within
    // that clip's span.
    val initialClips = merged.mapIndexed { index, raw ->
        val qualityDecision = qualityFilter.assess(
            startMs = raw.startMs,
            endMs = raw.endMs,
            samples = qualitySamples
        )
        createCandidateClip(
            index = index,
            raw = raw,
            qualityDecision = qualityDecision,
            signals = signals
        )
    }
    // The duplication filter sees every initial clip at once, so its decisions depend on the whole
    // set rather than on pairs.
    val duplicationDecision = duplicationFilter.analyze(
        initialClips.map { clip ->
            ClipDuplicationFilter.ClipFeature(
                id = clip.id,
                startMs = clip.startMs,
                endMs = clip.endMs,
                baseScore = clip.score,
                reason = clip.reason
            )
        }
    )
    // Duplication adjustments and novelty bonuses default to 0 for ids missing from the maps. The
    // score is clamped to 0..100 and confidence is that score divided by 100. For example, 90 - 20
    // + 5 gives 75 and confidence 0.75. The novelty ratio caps at a bonus of 8, so 4 gives 0.5.
    // Clips marked as suppressed are dropped afterwards.
    val noveltyFiltered = initialClips.map { clip ->
        val suppressed = duplicationDecision.suppressedIds.contains(clip.id)
        val adjust = duplicationDecision.scoreAdjustments[clip.id] ?: 0
        val novelty = duplicationDecision.noveltyBonuses[clip.id] ?: 0
        clip.copy(
            score = (clip.score + adjust + novelty).coerceIn(0, 100),
            confidence = ((clip.score + adjust + novelty).coerceIn(0, 100) / 100f),
            noveltyBonus = novelty,
            isDuplicate = suppressed,
            signalProfile = clip.signalProfile.copy(
                noveltyRatio = (novelty.coerceIn(0, 8).toFloat() / 8f).coerceIn(0f, 1f)
            )
        )
    }.filterNot { it.isDuplicate }
    // With the NEUTRAL template, template scoring and reranking are skipped, and the phone-index
    // fields report false and zero counts.
    if (template == PreferenceTemplateEngine.Template.NEUTRAL) {
        val diagnostics = ClipRecallEngine.PipelineDiagnostics(
            samplePointCount = qualitySamples.size,
            motionSignalCount = signals.size,
            audioSignalCount = countAudioSignals(signals),
            rawCandidateCount = rawCandidates.size,
            suppressedCandidateCount = deduped.size,
            mergedCandidateCount = merged.size,
            qualityTaggedCandidateCount = initialClips.count { it.qualityTags.isNotEmpty() },
            qualityScorePenaltyTotal = merged.mapIndexed { index, _ ->
                (merged[index].score - initialClips[index].score).coerceAtLeast(0)
            }.sum(),
            temporalSuppressedCandidateCount = duplicationDecision.suppressedIds.size,
            noveltyBonusTaggedCandidateCount = duplicationDecision.noveltyBonuses.values.count { it > 0 },
            phoneIndexBatchLoaded = false,
            phoneIndexMatchedCandidateCount = 0,
            phoneIndexRerankApplied = false,
            phoneIndexRerankAdjustedCandidateCount = 0,
            finalCandidateCount = noveltyFiltered.size,
            densityBins = densityBins,
            denseWindowRatios = denseWindowRatios,
            primarySampleRatios = primarySampleRatios,
            latestSampleRatio = latestSampleRatio,
            latestSampleTimeMs = latestSampleTimeMs
        )
        return CandidateBuildResult(noveltyFiltered, diagnostics)
    }
    // Each clip is passed with its current score, reasons, signal profile, quality tags and
    // novelty bonus so the template can reweight it.
    val templated = templateEngine.apply(
        template = template,
        candidates = noveltyFiltered.map { clip ->
            PreferenceTemplateEngine.TemplatedClip(
                id = clip.id,
                baseScore = clip.score,
                reason = clip.reason,
                reasons = clip.reasons,
                signalStrength = clip.signalProfile.primarySignalStrength(),
                signalProfile = clip.signalProfile,
                qualityTags = clip.qualityTags,
                noveltyBonus = clip.noveltyBonus
            )
        }
    )
    // A clip id without an adjustment gets a bonus of 0. The new score is clamped to 0..100 and
    // confidence is recomputed from it.
    val templatedClips = noveltyFiltered.map { clip ->
        val bonus = templated.scoreAdjustments[clip.id] ?: 0
        val score = (clip.score + bonus).coerceIn(0, 100)
        clip.copy(
            score = score,
            confidence = score / 100f,
            templateBonus = bonus
        )
    }
    // The rerank result supplies the final clips, so finalCandidateCount comes from it rather than
    // from templatedClips.
    val rerankResult = applyAiRerankSafely(templatedClips)
    val diagnostics = ClipRecallEngine.PipelineDiagnostics(
        samplePointCount = qualitySamples.size,
        motionSignalCount = signals.size,
        audioSignalCount = countAudioSignals(signals),
        rawCandidateCount = rawCandidates.size,
        suppressedCandidateCount = deduped.size,
        mergedCandidateCount = merged.size,
        qualityTaggedCandidateCount = initialClips.count { it.qualityTags.isNotEmpty() },
        qualityScorePenaltyTotal = merged.mapIndexed { index, _ ->
            (merged[index].score - initialClips[index].score).coerceAtLeast(0)
        }.sum(),
        temporalSuppressedCandidateCount = duplicationDecision.suppressedIds.size,
        noveltyBonusTaggedCandidateCount = duplicationDecision.noveltyBonuses.values.count { it > 0 },
        phoneIndexBatchLoaded = true,
        phoneIndexMatchedCandidateCount = templated.scoreAdjustments.values.count { it != 0 },
        phoneIndexRerankApplied = rerankResult.applied,
        phoneIndexRerankAdjustedCandidateCount = rerankResult.adjustedCount,
        finalCandidateCount = rerankResult.clips.size,
        densityBins = densityBins,
        denseWindowRatios = denseWindowRatios,
        primarySampleRatios = primarySampleRatios,
        latestSampleRatio = latestSampleRatio,
        latestSampleTimeMs = latestSampleTimeMs
    )
    // The reranked clips are returned; their count is the one recorded as finalCandidateCount.
    return CandidateBuildResult(rerankResult.clips, diagnostics)
}
