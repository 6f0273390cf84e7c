/*
 * These extension functions on ClipRecallEngine read frames from a video through a
 * MediaMetadataRetriever, turn the differences between time-adjacent frames into motion signal
 * points and quality samples, and then add audio events. collectSignals drives the work. It seeds
 * a priority queue with one interval covering the clip and samples both ends. It then keeps
 * polling intervals, probing them through analyzeAdaptiveInterval and requeueing their
 * subdivisions with the computed priority, until the sample budget or the queue runs out. A
 * sampleCache keyed by requested time and a decodedFrameCache keyed by bucketed request time are
 * passed to every frame read, so a request time that decoded successfully is not decoded again.
 * After this primary pass, sampling windows built from the primary samples drive a secondary pass,
 * onProgress reports both phases, and audio signals are merged last.
 */
package com.ixrotra.actionmoments.processing

import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Fraction used to place golden-section probes and split points; on an interval from 0 to 1000 ms
 * the two points fall at about 382 ms and 618 ms, subject to how interpolate rounds.
 */
private const val GOLDEN_RATIO = 0.618_033_988_749_894_9

internal fun ClipRecallEngine.collectSignals(
    durationMs: Long,
    sampleCount: Int,
    retriever: MediaMetadataRetriever,
    audioScan: AudioEnergyScanner.ScanResult = AudioEnergyScanner.ScanResult(emptyList(), 500L),
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long,
    onProgress: ((SignalCollection, Float) -> Unit)? = null,
    preferLocalitySampling: Boolean = false,
): SignalCollection {
    // With fewer than two requested samples nothing is decoded and an empty collection is returned
    // at once.
    if (sampleCount < 2) return SignalCollection(emptyList(), emptyList())
    val primaryStartedAt = SystemClock.elapsedRealtime()
    // The budget caps sampleCache.size, which counts both end frames and every probe point, not
    // just interval midpoints.
    val sampleBudget = ClipRecallSamplingPolicy.computePrimarySampleBudget(
        sampleCount,
        config,
        config.adaptiveSamplingMode,
    )
    // Both caches are insertion-ordered linked maps; the loop below relies on that order to find
    // which keys an interval added.
    val sampleCache = linkedMapOf<Long, FrameStats>()
    // Keyed by the bucketed request time, so two requested times that resolve to the same bucket
    // share one decode and one FrameStats.
    val decodedFrameCache = linkedMapOf<Long, FrameStats>()
    // Highest priority is polled first, and among equal priorities the wider interval wins.
    val queue = PriorityQueue<AdaptiveInterval>(
        compareByDescending<AdaptiveInterval> { it.priority }
            .thenByDescending { interval -> interval.endMs - interval.startMs },
    )
    // The root interval gets Double.MAX_VALUE so it is always explored first; the end is coerced
    // to at least 1 ms so a zero-length clip still yields a non-empty interval.
    queue += AdaptiveInterval(0L, durationMs.coerceAtLeast(1L), depth = 0, priority = Double.MAX_VALUE)

    // The primary pass fills progress from 0 up to this cap and the secondary pass fills the rest;
    // with a cap of 0.7, primary ends at 0.7. Without a secondary pass the primary pass owns the
    // whole range.
    val primaryPhaseProgressCap = if (config.secondarySamplingEnabled) {
        config.primaryPhaseProgressCap.coerceIn(0f, 1f)
    } else {
        1f
    }
    // Holds the primary times of the most recently built collection, and is used later to tell
    // secondary sample times apart from primary ones.
    val primarySampleTimes = linkedSetOf<Long>()
    var lastSampleOrdinal = 0
    var lastPrimarySampleTimeMs: Long? = null

    // If the start frame fails to decode, no ordinal is counted and lastPrimarySampleTimeMs stays
    // null.
    ensureSample(
        sampleCache = sampleCache,
        decodedFrameCache = decodedFrameCache,
        retriever = retriever,
        timeMs = 0L,
        sampleFrameSizePx = sampleFrameSizePx,
        frameRequestBucketMs = frameRequestBucketMs,
    )?.let {
        lastSampleOrdinal += 1
        lastPrimarySampleTimeMs = 0L
        Log.d("SamplingAnalysis", "[primary-order] #$lastSampleOrdinal init time=0ms")
        // In golden mode a listener receives a start-only collection before the end frame is read.
        if (onProgress != null && config.adaptiveSamplingMode == ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE) {
            val startOnlyCollection = buildSignalCollection(sampleCache, latestPrimarySampleTimeMs = lastPrimarySampleTimeMs)
            primarySampleTimes.clear()
            primarySampleTimes.addAll(startOnlyCollection.primarySampleTimes)
            onProgress(startOnlyCollection, 0f)
        }
    }
    val endTimeMs = durationMs.coerceAtLeast(1L)
    ensureSample(
        sampleCache = sampleCache,
        decodedFrameCache = decodedFrameCache,
        retriever = retriever,
        timeMs = endTimeMs,
        sampleFrameSizePx = sampleFrameSizePx,
        frameRequestBucketMs = frameRequestBucketMs,
    )?.let {
        if (!primarySampleTimes.contains(endTimeMs)) {
            lastSampleOrdinal += 1
            lastPrimarySampleTimeMs = endTimeMs
            Log.d("SamplingAnalysis", "[primary-order] #$lastSampleOrdinal init time=${endTimeMs}ms")
        }
    }
    if (lastPrimarySampleTimeMs == null) {
        lastPrimarySampleTimeMs = sampleCache.keys.lastOrNull()
    }
    // Emits the two endpoint samples at progress 0 before any interval is explored.
    if (onProgress != null) {
        val initialCollection = buildSignalCollection(sampleCache, latestPrimarySampleTimeMs = lastPrimarySampleTimeMs)
        primarySampleTimes.clear()
        primarySampleTimes.addAll(initialCollection.primarySampleTimes)
        onProgress(initialCollection, 0f)
    }

    var exploredIntervals = 0
    // The budget is checked only between intervals, so one interval's probes, up to five in golden
    // mode, can push the cache past the budget.
    while (queue.isNotEmpty() && sampleCache.size < sampleBudget) {
        val interval = pollAdaptiveInterval(
            queue = queue,
            latestPrimarySampleTimeMs = lastPrimarySampleTimeMs,
            preferLocalitySampling = preferLocalitySampling,
        ) ?: break
        // Snapshot of the keys present before probing; keys are never removed, so dropping this
        // many from the new key list leaves exactly the times inserted by this interval, in
        // insertion order.
        val samplesBeforeInterval = sampleCache.keys.toList()
        val analysis = analyzeAdaptiveInterval(
            interval = interval,
            retriever = retriever,
            sampleCache = sampleCache,
            decodedFrameCache = decodedFrameCache,
            durationMs = durationMs,
            sampleFrameSizePx = sampleFrameSizePx,
            frameRequestBucketMs = frameRequestBucketMs,
        )
        exploredIntervals += 1
        val newSampleTimes = sampleCache.keys.toList().drop(samplesBeforeInterval.size)
        if (newSampleTimes.isNotEmpty()) {
            // Each new time moves the frontier forward, so lastPrimarySampleTimeMs ends on the
            // last probe inserted, which pollAdaptiveInterval uses for locality.
            newSampleTimes.forEach { newSampleTimeMs ->
                lastPrimarySampleTimeMs = newSampleTimeMs
                lastSampleOrdinal += 1
                Log.d(
                    "SamplingAnalysis",
                    "[primary-order] #$lastSampleOrdinal time=${newSampleTimeMs}ms interval=${interval.startMs}-${interval.endMs}ms depth=${interval.depth} gain=${"%.3f".format(analysis.marginalGain)} coverageRequired=${analysis.coverageRequired}",
                )
            }
        }
        // Children take this interval's computed priority rather than their own, and any child
        // narrower than adaptiveMinWindowMs is dropped. For example, a 1000 ms golden split gives
        // spans of about 382, 236 and 382 ms, so with a 300 ms minimum only the outer two are
        // queued.
        if (analysis.shouldSplit && sampleCache.size < sampleBudget) {
            subdivideInterval(interval).forEach { childInterval ->
                if (childInterval.endMs - childInterval.startMs >= config.adaptiveMinWindowMs) {
                    queue += childInterval.copy(priority = analysis.priority)
                }
            }
        }
        // Golden mode emits after every interval that added samples; otherwise an emit happens
        // every partialEmitInterval intervals and once more when the queue empties or the budget
        // is reached.
        val shouldEmitPartial = onProgress != null && (
            (config.adaptiveSamplingMode == ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE && newSampleTimes.isNotEmpty()) ||
                exploredIntervals % config.partialEmitInterval == 0 ||
                queue.isEmpty() ||
                sampleCache.size >= sampleBudget
            )
        if (shouldEmitPartial) {
            val partialCollection = buildSignalCollection(sampleCache, latestPrimarySampleTimeMs = lastPrimarySampleTimeMs)
            primarySampleTimes.clear()
            primarySampleTimes.addAll(partialCollection.primarySampleTimes)
            // For example, 30 samples against a budget of 60 with a cap of 0.7 reports 0.5 × 0.7 =
            // 0.35.
            val primaryProgress = (sampleCache.size.toFloat() / sampleBudget.toFloat()).coerceIn(0f, 1f)
            val combinedProgress = (primaryProgress * primaryPhaseProgressCap).coerceIn(0f, 1f)
            onProgress?.invoke(partialCollection, combinedProgress)
        }
    }

    // Rebuilt over every cached sample in time order, so motion is measured between final
    // neighbours, not between probes of one interval.
    val primaryCollection = buildSignalCollection(sampleCache, latestPrimarySampleTimeMs = lastPrimarySampleTimeMs)
    val primarySamplingMs = SystemClock.elapsedRealtime() - primaryStartedAt
    val signals = primaryCollection.signals.toMutableList()
    val qualitySamples = primaryCollection.qualitySamples.toMutableList()
    primarySampleTimes.clear()
    primarySampleTimes.addAll(primaryCollection.primarySampleTimes)
    val primarySamples = qualitySamples.toList()
    // The windows built from the primary quality samples decide where the secondary pass samples,
    // and the step estimate sizes the secondary progress fraction.
    val samplingWindows = buildSamplingWindows(primarySamples, durationMs)
    val totalSecondarySteps = estimateSecondarySampleSteps(samplingWindows)
    val secondaryStartedAt = SystemClock.elapsedRealtime()
    // The callback is null when nobody listens or no secondary steps are expected. Otherwise it
    // maps completed steps into the range after the cap; for example, a cap of 0.7 and 10 of 40
    // steps gives 0.7 + 0.3 × 0.25 = 0.775.
    val appendSecondaryProgress: ((Int, Boolean) -> Unit)? = if (onProgress == null || totalSecondarySteps == 0) {
        null
    } else {
        { completedSteps, force ->
            val shouldEmit = force || completedSteps % config.secondaryProgressEmitInterval == 0 || completedSteps >= totalSecondarySteps
            if (shouldEmit) {
                val secondaryProgress = (completedSteps.toFloat() / totalSecondarySteps.toFloat()).coerceIn(0f, 1f)
                val combinedProgress = (
                    primaryPhaseProgressCap + (1f - primaryPhaseProgressCap) * secondaryProgress
                    ).coerceIn(0f, 1f)
                // The snapshot copies the current contents of the mutable signals and
                // qualitySamples lists handed to appendSecondarySignals. Its secondary times are
                // the quality-sample times not found among the primary times.
                onProgress?.invoke(
                    SignalCollection(
                        signals = signals.toList(),
                        qualitySamples = qualitySamples.toList(),
                        primarySampleTimes = primarySampleTimes.toList().sorted(),
                        secondarySampleTimes = qualitySamples
                            .map { it.timeMs }
                            .filterNot(primarySampleTimes::contains)
                            .distinct()
                            .sorted(),
                        latestPrimarySampleTimeMs = lastPrimarySampleTimeMs,
                    ),
                    combinedProgress,
                )
            }
        }
    }
    val secondarySampleTimes = appendSecondarySignals(
        durationMs = durationMs,
        retriever = retriever,
        samplingWindows = samplingWindows,
        signals = signals,
        qualitySamples = qualitySamples,
        sampleFrameSizePx = sampleFrameSizePx,
        onProgress = appendSecondaryProgress,
    )
    // Secondary time is reported as 0 whenever no steps were estimated.
    val secondarySamplingMs = if (totalSecondarySteps > 0) {
        SystemClock.elapsedRealtime() - secondaryStartedAt
    } else {
        0L
    }
    // This final emit at 1 happens before the audio merge, so the listener's last collection
    // carries only visual signals, while the returned collection includes the audio ones.
    if (onProgress != null) {
        onProgress(
            SignalCollection(
                signals = signals.toList(),
                qualitySamples = qualitySamples.toList(),
                primarySampleTimes = primarySampleTimes.toList().sorted(),
                secondarySampleTimes = secondarySampleTimes,
                latestPrimarySampleTimeMs = lastPrimarySampleTimeMs,
            ),
            1f,
        )
    }
    val audioMergedSignals = mergeAudioSignals(signals, audioScan, durationMs)
    return SignalCollection(
        signals = audioMergedSignals,
        qualitySamples = qualitySamples,
        primarySampleTimes = primarySampleTimes.toList().sorted(),
        secondarySampleTimes = secondarySampleTimes,
        latestPrimarySampleTimeMs = lastPrimarySampleTimeMs,
        primarySamplingMs = primarySamplingMs,
        secondarySamplingMs = secondarySamplingMs,
    )
}

/**
 * Falls back to a plain priority poll when locality is off, there is no frontier yet, only one
 * interval is queued, or the head is still shallower than bootstrapSplitDepth. Otherwise it
 * removes up to the lookahead count of top intervals, lets ClipRecallSamplingPolicy pick one
 * relative to the latest sample time, and puts the rest back.
 */
private fun ClipRecallEngine.pollAdaptiveInterval(
    queue: PriorityQueue<AdaptiveInterval>,
    latestPrimarySampleTimeMs: Long?,
    preferLocalitySampling: Boolean,
): AdaptiveInterval? {
    if (!preferLocalitySampling || latestPrimarySampleTimeMs == null || queue.size <= 1) {
        return queue.poll()
    }

    val peek = queue.peek()
    if (peek != null && peek.depth < config.bootstrapSplitDepth) {
        return queue.poll()
    }

    // For example, a lookahead of 4 with 3 queued intervals polls all 3; a configured value below
    // 1 still polls one.
    val lookaheadCount = config.remoteLocalityLookaheadCount.coerceAtLeast(1)
    val candidates = buildList(lookaheadCount) {
        repeat(minOf(lookaheadCount, queue.size)) {
            queue.poll()?.let { add(it) }
        }
    }
    if (candidates.isEmpty()) return null

    val chosen = ClipRecallSamplingPolicy.chooseAdaptiveIntervalForSampling(
        intervals = candidates.map {
            AdaptiveIntervalChoice(
                startMs = it.startMs,
                endMs = it.endMs,
                depth = it.depth,
                priority = it.priority,
            )
        },
        latestPrimarySampleTimeMs = latestPrimarySampleTimeMs,
        preferLocalitySampling = true,
        localityWindowMs = config.remoteLocalityWindowMs,
    )

    // The policy returns an AdaptiveIntervalChoice, so candidates are matched to it by field
    // values; every candidate that does not match is requeued.
    candidates.forEach { interval ->
        if (
            interval.startMs != chosen.startMs ||
            interval.endMs != chosen.endMs ||
            interval.depth != chosen.depth ||
            interval.priority != chosen.priority
        ) {
            queue += interval
        }
    }
    return chosen.let {
        AdaptiveInterval(
            startMs = it.startMs,
            endMs = it.endMs,
            depth = it.depth,
            priority = it.priority,
        )
    }
}

/**
 * 将音频事件信号合并到视觉信号列表中。
 *
 * 规则：
 * 1. 时间位置超出片段时长的音频事件被忽略。
 * 2. 若该位置已有信号在 1 个 bucket 范围内，丢弃音频信号（不重复）。
 * 3. 否则作为新的 SignalPoint 追加，reason 由事件 kind 决定。
 */
internal fun ClipRecallEngine.mergeAudioSignals(
    videoSignals: List<SignalPoint>,
    audioScan: AudioEnergyScanner.ScanResult,
    durationMs: Long,
): List<SignalPoint> {
    // An empty scan returns the input list itself, unsorted and uncopied.
    if (audioScan.isEmpty) return videoSignals

    val merged = videoSignals.toMutableList()
    val bucketMs = audioScan.bucketMs

    val audioEvents = audioScan.detectEvents(
        jumpThreshold   = config.audioJumpThreshold,
        sustainThreshold = config.audioSustainThreshold,
        sustainMinBuckets = config.audioSustainMinConsecutiveBuckets,
        breakoutQuietThreshold = config.audioBreakoutQuietThreshold,
        breakoutJumpThreshold   = config.audioBreakoutJumpThreshold,
    )

    for (audioEvent in audioEvents) {
        val centerMs = audioEvent.centerMs
        if (centerMs > durationMs) continue
        // The check runs against the growing merged list, so an audio event is also dropped when
        // it is near an earlier accepted audio event. With a 500 ms bucket and a signal at 1200
        // ms, an event at 1600 ms is dropped and one at 1700 ms is kept, because the test is
        // strictly less than.
        val tooClose = merged.any { kotlin.math.abs(it.centerMs - centerMs) < bucketMs }
        if (tooClose) continue
        val strength = audioEvent.strength.coerceIn(0.0, 1.0)
        val reason = when (audioEvent.kind) {
            AudioEnergyScanner.EventKind.JUMP     -> SignalReason.AUDIO_JUMP
            AudioEnergyScanner.EventKind.SUSTAIN  -> SignalReason.AUDIO_SUSTAIN
            AudioEnergyScanner.EventKind.BREAKOUT -> SignalReason.AUDIO_BREAKOUT
        }
        merged += SignalPoint(centerMs, strength, reason)
    }
    // Audio points were appended at the end, so a re-sort restores time order.
    return merged.sortedBy { it.centerMs }
}

/**
 * Walks the cached samples in time order and compares each one with its predecessor. The first
 * sample always gets motion 0 and never produces a signal point, but every sample produces one
 * quality sample. The motion region is carried forward so that centroid movement is measured
 * across consecutive pairs.
 */
private fun ClipRecallEngine.buildSignalCollection(
    sampleCache: Map<Long, FrameStats>,
    latestPrimarySampleTimeMs: Long? = null,
): SignalCollection {
    if (sampleCache.isEmpty()) {
        return SignalCollection(emptyList(), emptyList())
    }
    val orderedSamples = sampleCache.entries.sortedBy { it.key }
    val signals = ArrayList<SignalPoint>(orderedSamples.size)
    val qualitySamples = ArrayList<ClipQualityFilter.SamplePoint>(orderedSamples.size)
    var previous: FrameStats? = null
    var previousRegion: MotionRegion? = null
    orderedSamples.forEach { (timeMs, stats) ->
        var motionScore = 0.0
        val previousStats = previous
        if (previousStats != null) {
            val motion = computeMotionStrength(previousStats, stats, previousRegion)
            motionScore = motion.strength
            previousRegion = motion.region
            // Pairs at or above three quarters of the signal threshold are logged as near misses,
            // while only pairs strictly above the threshold become signals.
            if (motionScore >= config.signalThreshold * 0.75) {
                Log.d(
                    "SamplingAnalysis",
                    "[person-sample][primary] t=${timeMs} reason=${motion.reason.name} " +
                        "strength=${"%.3f".format(motion.strength)} person=${"%.3f".format(motion.region.personAffinity)} " +
                        "coverage=${"%.3f".format(motion.region.coverage)}",
                )
            }
            if (motionScore > config.signalThreshold) {
                signals += SignalPoint(
                    centerMs = timeMs,
                    strength = motionScore,
                    reason = motion.reason,
                    personAffinity = motion.region.personAffinity,
                    cameraAffinity = motion.cameraLikelihood,
                )
            }
        }
        qualitySamples += ClipQualityFilter.SamplePoint(
            timeMs = timeMs,
            textureScore = (stats.textureVar / config.textureNormScale).coerceIn(0.0, 1.0),
            meanLuma = stats.meanLuma,
            motionScore = motionScore,
        )
        previous = stats
    }
    val orderedTimesMs = orderedSamples.map { it.key }
    // Without an explicit frontier, the latest sample time stands in for it.
    val latestFrontierTimeMs = latestPrimarySampleTimeMs ?: orderedSamples.lastOrNull()?.key
    return SignalCollection(
        signals = signals,
        qualitySamples = qualitySamples,
        primarySampleTimes = orderedTimesMs,
        secondarySampleTimes = emptyList(),
        latestPrimarySampleTimeMs = latestFrontierTimeMs,
    )
}

/**
 * Reads every probe point through ensureSample, which also inserts new times into sampleCache;
 * that insertion is how collectSignals sees them. The motion between adjacent probes is stamped at
 * their midpoint. If fewer than two probes decode, the interval gets priority 0 and is not split.
 */
private fun ClipRecallEngine.analyzeAdaptiveInterval(
    interval: AdaptiveInterval,
    retriever: MediaMetadataRetriever,
    sampleCache: MutableMap<Long, FrameStats>,
    decodedFrameCache: MutableMap<Long, FrameStats>,
    durationMs: Long,
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long,
): WindowAnalysis {
    val spanMs = (interval.endMs - interval.startMs).coerceAtLeast(1L)
    val samplePoints = buildProbePoints(interval, durationMs)
    val orderedSamples = samplePoints.mapNotNull { timeMs ->
        ensureSample(
            sampleCache,
            decodedFrameCache,
            retriever,
            timeMs,
            sampleFrameSizePx,
            frameRequestBucketMs,
        )?.let { timeMs to it }
    }
    if (orderedSamples.size < 2) {
        return WindowAnalysis(priority = 0.0, shouldSplit = false)
    }

    var previousRegion: MotionRegion? = null
    val motionSeries = buildList {
        for (index in 1 until orderedSamples.size) {
            val previousEntry = orderedSamples[index - 1]
            val currentEntry = orderedSamples[index]
            val motion = computeMotionStrength(previousEntry.second, currentEntry.second, previousRegion)
            previousRegion = motion.region
            add(Triple((previousEntry.first + currentEntry.first) / 2L, motion.strength, motion.reason))
        }
    }
    // For a motion series of 0.1, 0.6 and 0.2: the average is 0.3, the peak is 0.6, the edge
    // contrast is 0.1 and the interior peak is 0.6. The edge-aware gain is then 0.4, the trend
    // gain is 0.07 + 0.03 = 0.10, and the marginal gain is 0.28 + 0.03 = 0.31.
    val averageStrength = motionSeries.map { it.second }.average().coerceAtLeast(0.0)
    val peakStrength = motionSeries.maxOfOrNull { it.second } ?: 0.0
    val durationScore = (spanMs.toDouble() / config.adaptiveForceSplitWindowMs.coerceAtLeast(1L).toDouble()).coerceIn(0.0, 1.0)
    val firstStrength = motionSeries.firstOrNull()?.second ?: 0.0
    val lastStrength = motionSeries.lastOrNull()?.second ?: 0.0
    val edgeContrast = abs(firstStrength - lastStrength)
    // With two or fewer deltas there is no interior value, so the peak equals the larger edge and
    // the edge-aware gain comes out as 0.
    val interiorPeak = if (motionSeries.size > 2) {
        motionSeries.subList(1, motionSeries.lastIndex).maxOf { it.second }
    } else {
        peakStrength
    }
    val edgeAwareGain = (interiorPeak - maxOf(firstStrength, lastStrength)).coerceAtLeast(0.0)
    val trendGain = (edgeContrast * 0.7 + (averageStrength - maxOf(firstStrength, lastStrength)).coerceAtLeast(0.0) * 0.3)
        .coerceAtLeast(0.0)
    val marginalGain = (edgeAwareGain * 0.7 + trendGain * 0.3).coerceAtLeast(0.0)
    // Coverage is required for shallow or wide intervals whatever their motion, so every region
    // gets sampled down to the required depth and gap.
    val coverageRequired =
        interval.depth < config.goldenMinRequiredDepth || spanMs > config.goldenMaxGapMs

    val priority = when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            peakStrength * 0.62 + averageStrength * 0.28 + durationScore * 0.10
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            // Coverage-required intervals add the boost, their span relative to goldenMaxGapMs and
            // the number of missing depth levels. For example, a 6000 ms span, a 2000 ms max gap,
            // depth 0, a required depth of 2 and a boost of 1 add 1 + 3 + 2 = 6 on top of the
            // motion terms.
            val coveragePressure = (spanMs.toDouble() / config.goldenMaxGapMs.coerceAtLeast(1L)).coerceAtLeast(0.0)
            val depthPressure = (config.goldenMinRequiredDepth - interval.depth).coerceAtLeast(0)
            marginalGain * 0.55 +
                peakStrength * 0.25 +
                edgeContrast * 0.12 +
                averageStrength * 0.08 +
                if (coverageRequired) {
                    config.goldenCoveragePriorityBoost + coveragePressure + depthPressure.toDouble()
                } else {
                    durationScore * 0.10
                }
        }
    }
    // In both modes a split needs a span above the minimum window and a depth below
    // adaptiveMaxDepth; the modes differ only in which motion or coverage tests can trigger it.
    val canSplitByDepth = interval.depth < config.adaptiveMaxDepth
    val shouldSplit = when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            spanMs > config.adaptiveMinWindowMs &&
                canSplitByDepth &&
                (interval.depth < config.bootstrapSplitDepth ||
                    peakStrength >= config.adaptivePeakSplitThreshold ||
                    averageStrength >= config.adaptiveAverageSplitThreshold ||
                    spanMs >= config.adaptiveForceSplitWindowMs)
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            spanMs > config.adaptiveMinWindowMs &&
                canSplitByDepth &&
                (coverageRequired ||
                    marginalGain >= config.goldenMarginalGainThreshold ||
                    peakStrength >= config.adaptivePeakSplitThreshold ||
                    edgeContrast >= config.adaptiveEdgeSplitThreshold)
        }
    }
    return WindowAnalysis(priority = priority, shouldSplit = shouldSplit, marginalGain = marginalGain, coverageRequired = coverageRequired)
}

/**
 * In uniform mode the interior probe count depends on clip length, and child intervals use half of
 * it but at least adaptiveChildMinProbeCount. For example, 3 interior probes on 0 to 1000 ms give
 * 0, 250, 500, 750 and 1000. Golden mode probes both ends and the two golden points, and adds the
 * midpoint for wide spans.
 */
private fun ClipRecallEngine.buildProbePoints(interval: AdaptiveInterval, durationMs: Long): List<Long> {
    val safeDurationMs = durationMs.coerceAtLeast(1L)
    val spanMs = (interval.endMs - interval.startMs).coerceAtLeast(1L)
    val probePoints = when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            val interiorProbeCount = when {
                safeDurationMs >= config.adaptiveLongProbeThresholdMs -> config.adaptiveProbeCountLong
                safeDurationMs >= config.adaptiveMediumProbeThresholdMs -> config.adaptiveProbeCountMedium
                else -> config.adaptiveProbeCountShort
            }
            val adjustedInteriorProbeCount = if (interval.depth == 0) {
                interiorProbeCount
            } else {
                maxOf(config.adaptiveChildMinProbeCount, interiorProbeCount / 2)
            }.coerceAtLeast(1)
            val interiorFractions = (1..adjustedInteriorProbeCount).map { index ->
                index.toDouble() / (adjustedInteriorProbeCount + 1).toDouble()
            }
            buildList<Long> {
                add(interval.startMs)
                interiorFractions.forEach { fraction ->
                    add(interpolate(interval.startMs, interval.endMs, fraction))
                }
                add(interval.endMs)
            }
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            val leftProbePoint = interpolate(interval.startMs, interval.endMs, 1.0 - GOLDEN_RATIO)
            val rightProbePoint = interpolate(interval.startMs, interval.endMs, GOLDEN_RATIO)
            buildList<Long> {
                add(interval.startMs)
                add(leftProbePoint)
                add(rightProbePoint)
                add(interval.endMs)
                if (spanMs >= config.adaptiveForceMidpointWindowMs) {
                    add(interpolate(interval.startMs, interval.endMs, 0.5))
                }
            }
        }
    }
    // Clamping keeps probes inside the clip, and removing duplicates drops points that rounding
    // merged. Sorting places the appended midpoint between the golden points, so adjacent probes
    // in the motion series are adjacent in time.
    return probePoints
        .map { timeMs -> timeMs.coerceIn(0L, safeDurationMs) }
        .distinct()
        .sorted()
}

/**
 * Checks the exact requested time first, then the bucketed decode cache, and decodes only on a
 * miss. A failed decode caches nothing and returns null, so a later request for the same time
 * tries again. Two times that map to one request time end up holding the same FrameStats.
 */
private fun ClipRecallEngine.ensureSample(
    sampleCache: MutableMap<Long, FrameStats>,
    decodedFrameCache: MutableMap<Long, FrameStats>,
    retriever: MediaMetadataRetriever,
    timeMs: Long,
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long,
): FrameStats? {
    val normalizedTimeMs = timeMs.coerceAtLeast(0L)
    sampleCache[normalizedTimeMs]?.let { return it }
    val requestTimeMs = ClipRecallSamplingPolicy.resolveFrameRequestTimeMs(
        timeMs = normalizedTimeMs,
        bucketMs = frameRequestBucketMs,
    )
    val stats = decodedFrameCache[requestTimeMs] ?: readFrameStats(
        retriever = retriever,
        timeMs = requestTimeMs,
        sampleSizePx = sampleFrameSizePx,
        personVerticalContinuityBoost = config.personVerticalContinuityBoost,
        personNeighborhoodFloor = config.personNeighborhoodFloor,
    )?.also { decodedFrameCache[requestTimeMs] = it }
    if (stats == null) {
        return null
    }
    sampleCache[normalizedTimeMs] = stats
    return stats
}

/**
 * Uniform mode halves the interval, and golden mode cuts it into three at the golden points. An
 * empty list comes back when rounding would produce a zero-width child, for example on a 1 ms
 * interval. Children carry the parent priority, which the caller replaces.
 */
private fun ClipRecallEngine.subdivideInterval(interval: AdaptiveInterval): List<AdaptiveInterval> {
    return when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            val split = interpolate(interval.startMs, interval.endMs, 0.5)
            if (split <= interval.startMs || split >= interval.endMs) {
                emptyList()
            } else {
                listOf(
                    AdaptiveInterval(interval.startMs, split, interval.depth + 1, interval.priority),
                    AdaptiveInterval(split, interval.endMs, interval.depth + 1, interval.priority),
                )
            }
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            val left = interpolate(interval.startMs, interval.endMs, 1.0 - GOLDEN_RATIO)
            val right = interpolate(interval.startMs, interval.endMs, GOLDEN_RATIO)
            if (left <= interval.startMs || right <= left || right >= interval.endMs) {
                emptyList()
            } else {
                listOf(
                    AdaptiveInterval(interval.startMs, left, interval.depth + 1, interval.priority),
                    AdaptiveInterval(left, right, interval.depth + 1, interval.priority),
                    AdaptiveInterval(right, interval.endMs, interval.depth + 1, interval.priority),
                )
            }
        }
    }
}

/**
 * Blends normalized luma, texture, centroid-movement and coverage changes with weights that sum to
 * 1. For example, scores of 0.4, 0.2, 0.1 and 0.5 give 0.152 + 0.056 + 0.022 + 0.06 = 0.29. Camera
 * likelihood rises with broad coverage and is damped by person affinity; it drops to 0 once the
 * centroid score reaches 0.8.
 */
internal fun ClipRecallEngine.computeMotionStrength(
    previous: FrameStats,
    current: FrameStats,
    previousRegion: MotionRegion? = null,
): MotionStrengthResult {
    val lumaDelta = abs(current.meanLuma - previous.meanLuma).toDouble()
    val textureDelta = abs(current.textureVar - previous.textureVar).toDouble()
    val lumaScore = (lumaDelta / config.lumaNormScale.toDouble()).coerceIn(0.0, 1.0)
    val textureScore = (textureDelta / config.textureNormScale).coerceIn(0.0, 1.0)
    val region = computeMotionRegion(previous, current)
    val centroidDelta = if (previousRegion != null) {
        val dx = region.centroidX - previousRegion.centroidX
        val dy = region.centroidY - previousRegion.centroidY
        sqrt(dx * dx + dy * dy)
    } else {
        0.0
    }
    val centroidScore = (centroidDelta / config.centroidNormScale).coerceIn(0.0, 1.0)
    val coverageScore = (region.coverage / config.motionCoverageNormScale).coerceIn(0.0, 1.0)
    val cameraLikelihood = (
        (
            coverageScore * 0.55 +
                lumaScore * 0.25 +
                textureScore * 0.20
            ) * (1.0 - region.personAffinity).coerceIn(0.0, 1.0) * (1.0 - (centroidScore * 1.25).coerceIn(0.0, 1.0))
        ).coerceIn(0.0, 1.0)
    val motionScore = (lumaScore * 0.38 + textureScore * 0.28 + centroidScore * 0.22 + coverageScore * 0.12)
        .coerceIn(0.0, 1.0)
    // A centroid jump is named only when centroid movement is large, coverage is sufficient, and
    // centroid movement beats both luma and texture; ties between luma and texture go to luma.
    val reason = when {
        centroidScore >= config.centroidDominanceThreshold &&
            coverageScore >= config.motionCoverageThreshold &&
            centroidScore > lumaScore &&
            centroidScore > textureScore -> SignalReason.CENTROID_JUMP
        lumaScore >= textureScore -> SignalReason.LUMA_JUMP
        else -> SignalReason.MOTION_SHIFT
    }
    return MotionStrengthResult(
        strength = motionScore,
        reason = reason,
        region = region,
        cameraLikelihood = cameraLikelihood,
    )
}

/**
 * Finds grid cells whose luma change reaches the threshold. Coverage is their share of all cells,
 * and the centroid is the average of their normalized positions, weighted by the change and
 * boosted where either frame shows a person. Person affinity is the change-weighted mean person
 * likelihood. With no usable grid, mismatched grids or no active cell, the previous centroid is
 * kept and coverage is 0.
 */
private fun ClipRecallEngine.computeMotionRegion(
    previous: FrameStats,
    current: FrameStats,
): MotionRegion {
    if (previous.sampledLumas.isEmpty() || current.sampledLumas.isEmpty()) {
        return MotionRegion(
            centroidX = previous.centroidX,
            centroidY = previous.centroidY,
            coverage = 0.0,
        )
    }
    if (previous.gridWidth != current.gridWidth || previous.gridHeight != current.gridHeight) {
        return MotionRegion(
            centroidX = previous.centroidX,
            centroidY = previous.centroidY,
            coverage = 0.0,
        )
    }

    val activeThreshold = config.motionRegionDiffThreshold
    var activeCount = 0
    var diffSum = 0.0
    var weightedX = 0.0
    var weightedY = 0.0
    var weightedPersonXNumerator = 0.0
    var weightedPersonYNumerator = 0.0
    var weightedPersonDiffSum = 0.0
    var personEvidenceSum = 0.0
    current.sampledLumas.indices.forEach { index ->
        val diff = abs(current.sampledLumas[index] - previous.sampledLumas[index])
        if (diff < activeThreshold) return@forEach
        // Row-major index; for example, with width 4, index 6 is column 2, row 1, giving nx = 2/3.
        // A grid one cell wide or high puts that axis at 0.5.
        val px = index % current.gridWidth
        val py = index / current.gridWidth
        val nx = if (current.gridWidth <= 1) 0.5 else px.toDouble() / (current.gridWidth - 1).toDouble()
        val ny = if (current.gridHeight <= 1) 0.5 else py.toDouble() / (current.gridHeight - 1).toDouble()
        activeCount += 1
        diffSum += diff.toDouble()
        weightedX += nx * diff.toDouble()
        weightedY += ny * diff.toDouble()

        val prevPerson = previous.sampledPersonLikelihood.getOrElse(index) { 0f }.toDouble()
        val currentPerson = current.sampledPersonLikelihood.getOrElse(index) { 0f }.toDouble()
        val personQuality = maxOf(prevPerson, currentPerson).coerceIn(0.0, 1.0)
        val personBoost = 1.0 + config.personMotionBiasStrength * personQuality
        val weightedDiff = diff.toDouble() * personBoost
        weightedPersonDiffSum += weightedDiff
        weightedPersonXNumerator += nx * weightedDiff
        weightedPersonYNumerator += ny * weightedDiff
        personEvidenceSum += diff.toDouble() * personQuality
    }
    if (activeCount == 0 || diffSum <= 0.0) {
        return MotionRegion(
            centroidX = previous.centroidX,
            centroidY = previous.centroidY,
            coverage = 0.0,
        )
    }
    // The plain diff-weighted centroid is used only when the person-boosted weights sum to zero or
    // less.
    val useWeightedDivisor = weightedPersonDiffSum > 0.0
    return MotionRegion(
        centroidX = (if (useWeightedDivisor) weightedPersonXNumerator / weightedPersonDiffSum else weightedX / diffSum)
            .coerceIn(0.0, 1.0),
        centroidY = (if (useWeightedDivisor) weightedPersonYNumerator / weightedPersonDiffSum else weightedY / diffSum)
            .coerceIn(0.0, 1.0),
        coverage = activeCount.toDouble() / current.sampledLumas.size.toDouble(),
        personAffinity = (personEvidenceSum / diffSum).coerceIn(0.0, 1.0),
    )
}

/**
 * Starts from half the strategy's maximum, but no lower than minAdaptiveCandidates. It adds one
 * candidate for each signalPerExtraCandidate signals, for each denseCoveragePerExtraCandidate of
 * dense coverage, for each activeBinsPerExtraCandidate active bins, and for each pair of dense
 * windows, all by integer division, then clamps to the configured range. For example, a maximum of
 * 12 and a minimum of 4 give a base of 6; 9 signals with 4 per extra candidate add 2.
 */
internal fun ClipRecallEngine.computeAdaptiveCandidateBudget(
    strategy: ClipRecallEngine.RecallStrategy,
    durationMs: Long,
    signals: List<SignalPoint>,
    samplingWindows: List<SamplingWindow>,
    densityBins: List<Float>,
): Int {
    val denseCoverageMs = samplingWindows
        .filter { it.dense }
        .sumOf { window -> (window.endMs - window.startMs).coerceAtLeast(0L) }
    val densityCoverageScore = denseCoverageMs.toDouble() / durationMs.coerceAtLeast(1L).toDouble()
    val denseWindowCount = samplingWindows.count { it.dense }
    val activeDensityBins = densityBins.count { it >= config.activeDensityThreshold }
    val signalBoost = signals.size / config.signalPerExtraCandidate
    val denseBoost = (densityCoverageScore / config.denseCoveragePerExtraCandidate).toInt()
    val streamingBoost = activeDensityBins / config.activeBinsPerExtraCandidate
    val windowBoost = denseWindowCount / 2
    val baseCandidates = max(config.minAdaptiveCandidates, strategy.maxCandidates / 2)
    return (
        baseCandidates + signalBoost + denseBoost + streamingBoost + windowBoost
        ).coerceIn(config.minAdaptiveCandidates, config.maxAdaptiveCandidates)
}
