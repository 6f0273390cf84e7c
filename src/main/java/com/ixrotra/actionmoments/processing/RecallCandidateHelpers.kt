package com.ixrotra.actionmoments.processing

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Build
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import kotlin.math.max

/**
 * Reads the frame at [timeMs] and measures it on a grid at most [sampleSizePx] cells wide. The
 * scaled frame is asked for first; a retriever that gives none falls back to the full frame,
 * sampled cell by cell. Returns null when no frame can be read.
 */
internal fun ClipRecallEngine.readFrameStats(
    retriever: MediaMetadataRetriever,
    timeMs: Long,
    sampleSizePx: Int,
    personVerticalContinuityBoost: Double,
    personNeighborhoodFloor: Double,
): FrameStats? {
    val timeUs = timeMs.coerceAtLeast(0L) * 1000L
    val size = sampleSizePx.coerceAtLeast(2)
    val bitmap = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, size, size)
        } else {
            null
        }
    }.getOrNull() ?: runCatching {
        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
    }.getOrNull() ?: return null
    return try {
        measureFrame(bitmap, size, personVerticalContinuityBoost, personNeighborhoodFloor)
    } finally {
        bitmap.recycle()
    }
}

private fun measureFrame(
    bitmap: Bitmap,
    size: Int,
    personVerticalContinuityBoost: Double,
    personNeighborhoodFloor: Double,
): FrameStats? {
    val width = bitmap.width
    val height = bitmap.height
    if (width <= 0 || height <= 0) return null
    val gridWidth = minOf(size, width)
    val gridHeight = (gridWidth * height / width).coerceIn(1, minOf(size, height))
    val lumas = FloatArray(gridWidth * gridHeight)
    val skin = FloatArray(gridWidth * gridHeight)
    for (gy in 0 until gridHeight) {
        val py = ((gy + 0.5) * height / gridHeight).toInt().coerceIn(0, height - 1)
        for (gx in 0 until gridWidth) {
            val px = ((gx + 0.5) * width / gridWidth).toInt().coerceIn(0, width - 1)
            val color = bitmap.getPixel(px, py)
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            lumas[gy * gridWidth + gx] = (0.299f * r + 0.587f * g + 0.114f * b)
            skin[gy * gridWidth + gx] = if (isSkinTone(r, g, b)) 1f else 0f
        }
    }
    val mean = lumas.average().toFloat()
    val variance = lumas.fold(0.0) { acc, luma -> acc + (luma - mean) * (luma - mean) } / lumas.size
    var weight = 0.0
    var weightedX = 0.0
    var weightedY = 0.0
    lumas.forEachIndexed { index, luma ->
        val nx = if (gridWidth <= 1) 0.5 else (index % gridWidth).toDouble() / (gridWidth - 1)
        val ny = if (gridHeight <= 1) 0.5 else (index / gridWidth).toDouble() / (gridHeight - 1)
        weight += luma
        weightedX += nx * luma
        weightedY += ny * luma
    }
    return FrameStats(
        meanLuma = mean,
        textureVar = variance.toFloat(),
        centroidX = if (weight > 0.0) weightedX / weight else 0.5,
        centroidY = if (weight > 0.0) weightedY / weight else 0.5,
        gridWidth = gridWidth,
        gridHeight = gridHeight,
        sampledLumas = lumas,
        sampledPersonLikelihood = personLikelihood(skin, gridWidth, gridHeight, personVerticalContinuityBoost, personNeighborhoodFloor),
    )
}

/** The common RGB skin rule: reddish, not grey, not too dark. */
private fun isSkinTone(r: Int, g: Int, b: Int): Boolean =
    r > 95 && g > 40 && b > 20 && maxOf(r, g, b) - minOf(r, g, b) > 15 && r - g > 15 && r > b

/**
 * A skin cell counts 0.6; a skin cell with skin above or below it (a body is taller than wide)
 * gains the continuity boost; cells next to skin get at least the neighbourhood floor.
 */
private fun personLikelihood(
    skin: FloatArray,
    gridWidth: Int,
    gridHeight: Int,
    continuityBoost: Double,
    neighborhoodFloor: Double,
): FloatArray {
    fun skinAt(x: Int, y: Int) = x in 0 until gridWidth && y in 0 until gridHeight && skin[y * gridWidth + x] > 0f
    return FloatArray(skin.size) { index ->
        val x = index % gridWidth
        val y = index / gridWidth
        val value = if (skin[index] > 0f) {
            0.6 + if (skinAt(x, y - 1) || skinAt(x, y + 1)) continuityBoost else 0.0
        } else if (skinAt(x - 1, y) || skinAt(x + 1, y) || skinAt(x, y - 1) || skinAt(x, y + 1)) {
            neighborhoodFloor
        } else {
            0.0
        }
        value.coerceIn(0.0, 1.0).toFloat()
    }
}

/**
 * Splits the timeline at the sample times. The stretch before a sample is dense when that sample
 * moved at least denseWindowMotionThreshold against the one before it; neighbouring stretches of
 * the same kind are joined, and the windows reach from 0 to the end of the video.
 */
internal fun ClipRecallEngine.buildSamplingWindows(
    qualitySamples: List<ClipQualityFilter.SamplePoint>,
    durationMs: Long,
): List<SamplingWindow> {
    if (durationMs <= 0L) return emptyList()
    val samples = qualitySamples.sortedBy { it.timeMs }.distinctBy { it.timeMs }
    if (samples.size < 2) return listOf(SamplingWindow(0L, durationMs, dense = false))
    val windows = mutableListOf<SamplingWindow>()
    for (index in 1 until samples.size) {
        val start = if (index == 1) 0L else samples[index - 1].timeMs
        val end = if (index == samples.lastIndex) durationMs else samples[index].timeMs
        if (end <= start) continue
        val dense = samples[index].motionScore >= config.denseWindowMotionThreshold
        val last = windows.lastOrNull()
        if (last != null && last.dense == dense) {
            windows[windows.lastIndex] = last.copy(endMs = end)
        } else {
            windows += SamplingWindow(start, end, dense)
        }
    }
    return windows
}

/** The secondary sample times: every secondarySampleStepMs inside dense windows, at most secondaryMaxSamples. */
private fun ClipRecallEngine.plannedSecondaryTimes(samplingWindows: List<SamplingWindow>): List<Pair<SamplingWindow, Long>> {
    if (!config.secondarySamplingEnabled) return emptyList()
    val step = config.secondarySampleStepMs.coerceAtLeast(1L)
    return samplingWindows
        .filter { it.dense }
        .flatMap { window ->
            generateSequence(window.startMs + step) { it + step }
                .takeWhile { it < window.endMs }
                .map { window to it }
                .toList()
        }
        .take(config.secondaryMaxSamples.coerceAtLeast(0))
}

internal fun ClipRecallEngine.estimateSecondarySampleSteps(samplingWindows: List<SamplingWindow>): Int =
    plannedSecondaryTimes(samplingWindows).size

/**
 * Samples the dense windows more finely: each window's frames are compared in order, starting from
 * its first frame. Motion above the signal threshold adds a signal; every read frame adds a quality
 * sample. Times already sampled (within half a step) are skipped but still count as steps for
 * [onProgress]. Returns the times sampled, in order.
 */
internal fun ClipRecallEngine.appendSecondarySignals(
    durationMs: Long,
    retriever: MediaMetadataRetriever,
    samplingWindows: List<SamplingWindow>,
    signals: MutableList<SignalPoint>,
    qualitySamples: MutableList<ClipQualityFilter.SamplePoint>,
    sampleFrameSizePx: Int,
    onProgress: ((Int, Boolean) -> Unit)?,
): List<Long> {
    val planned = plannedSecondaryTimes(samplingWindows)
    if (planned.isEmpty()) return emptyList()
    val halfStep = config.secondarySampleStepMs / 2
    val existing = qualitySamples.map { it.timeMs }
    val added = mutableListOf<Long>()
    var completed = 0
    planned.groupBy({ it.first }, { it.second }).forEach { (window, times) ->
        var previous = readFrameStats(retriever, window.startMs, sampleFrameSizePx, config.personVerticalContinuityBoost, config.personNeighborhoodFloor)
        var previousRegion: MotionRegion? = null
        times.forEach { timeMs ->
            completed += 1
            val alreadySampled = existing.any { kotlin.math.abs(it - timeMs) <= halfStep }
            val current = if (alreadySampled || timeMs > durationMs) {
                null
            } else {
                readFrameStats(retriever, timeMs, sampleFrameSizePx, config.personVerticalContinuityBoost, config.personNeighborhoodFloor)
            }
            if (current != null) {
                val before = previous
                var motionScore = 0.0
                if (before != null) {
                    val motion = computeMotionStrength(before, current, previousRegion)
                    previousRegion = motion.region
                    motionScore = motion.strength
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
                    textureScore = (current.textureVar / config.textureNormScale).coerceIn(0.0, 1.0),
                    meanLuma = current.meanLuma,
                    motionScore = motionScore,
                )
                added += timeMs
                previous = current
            }
            onProgress?.invoke(completed, false)
        }
    }
    return added.sorted()
}

/** Share of samples per timeline bin, scaled so the busiest bin is 1. */
internal fun ClipRecallEngine.buildDensityBins(
    qualitySamples: List<ClipQualityFilter.SamplePoint>,
    durationMs: Long,
): List<Float> {
    val binCount = config.densityBinCount
    if (qualitySamples.isEmpty() || durationMs <= 0L || binCount <= 0) return emptyList()
    val bins = IntArray(binCount)
    qualitySamples.forEach { sample ->
        val index = (sample.timeMs * binCount / durationMs).toInt().coerceIn(0, binCount - 1)
        bins[index] += 1
    }
    val busiest = bins.maxOrNull()?.coerceAtLeast(1) ?: 1
    return bins.map { it.toFloat() / busiest }
}

/** The strongest signals, each at least peakMinSeparationMs from a stronger one, in time order. */
internal fun ClipRecallEngine.pickLocalPeaks(signals: List<SignalPoint>): List<SignalPoint> {
    val peaks = mutableListOf<SignalPoint>()
    signals.sortedWith(compareByDescending<SignalPoint> { it.strength }.thenBy { it.centerMs }).forEach { signal ->
        if (peaks.none { kotlin.math.abs(it.centerMs - signal.centerMs) < config.peakMinSeparationMs }) {
            peaks += signal
        }
    }
    return peaks.sortedBy { it.centerMs }
}

/** One low-scored clip per anchor fraction, labelled with the stage of the video it falls in. */
internal fun ClipRecallEngine.buildAnchorCandidates(
    durationMs: Long,
    segmentMs: Long,
    anchors: List<Double>,
): List<RawCandidate> {
    if (durationMs <= 0L) return emptyList()
    return anchors.map { fraction ->
        val center = interpolate(0L, durationMs, fraction.coerceIn(0.0, 1.0))
        val start = (center - segmentMs / 2).coerceIn(0L, max(0L, durationMs - segmentMs))
        val end = (start + segmentMs).coerceAtMost(durationMs)
        val reason = when {
            segmentMs >= durationMs -> ClipReasonIds.STAGE_FALLBACK
            fraction < 0.2 -> ClipReasonIds.STAGE_EARLY
            fraction < 0.4 -> ClipReasonIds.STAGE_EARLY_MID
            fraction < 0.6 -> ClipReasonIds.STAGE_MID
            fraction < 0.8 -> ClipReasonIds.STAGE_LATE_MID
            else -> ClipReasonIds.STAGE_LATE
        }
        RawCandidate(startMs = start, endMs = end, score = ANCHOR_SCORE, reasonId = reason)
    }
}

/**
 * Long quiet windows still get a look: the sample that moved most inside a sparse window of at
 * least sparseWindowMinMs becomes a weak MOTION_CHANGE candidate when its motion reaches half the
 * signal threshold.
 */
internal fun ClipRecallEngine.buildSparseWindowMotionCandidates(
    durationMs: Long,
    segmentMs: Long,
    samplingWindows: List<SamplingWindow>,
    qualitySamples: List<ClipQualityFilter.SamplePoint>,
): List<RawCandidate> = samplingWindows
    .filter { !it.dense && it.endMs - it.startMs >= config.sparseWindowMinMs }
    .mapNotNull { window ->
        val best = qualitySamples
            .filter { it.timeMs in window.startMs..window.endMs }
            .maxByOrNull { it.motionScore }
            ?: return@mapNotNull null
        if (best.motionScore < config.signalThreshold * 0.5) return@mapNotNull null
        val start = (best.timeMs - segmentMs / 2).coerceIn(0L, max(0L, durationMs - segmentMs))
        RawCandidate(
            startMs = start,
            endMs = (start + segmentMs).coerceAtMost(durationMs),
            score = (50 + best.motionScore * 30).toInt().coerceIn(50, 65),
            reasonId = ClipReasonIds.MOTION_CHANGE,
        )
    }

/**
 * Keeps the best-scored candidates and drops any that overlap a kept one by more than
 * [overlapThreshold] (intersection over union). Up to twice [maxCount] survive, so diversification
 * has a choice.
 */
internal fun ClipRecallEngine.nonMaximumSuppression(
    candidates: List<RawCandidate>,
    maxCount: Int,
    overlapThreshold: Double,
): List<RawCandidate> {
    val kept = mutableListOf<RawCandidate>()
    candidates.sortedWith(compareByDescending<RawCandidate> { it.score }.thenBy { it.startMs }).forEach { candidate ->
        if (kept.size >= maxCount * 2) return kept
        if (kept.none { intersectionOverUnion(it, candidate) > overlapThreshold }) kept += candidate
    }
    return kept
}

private fun intersectionOverUnion(a: RawCandidate, b: RawCandidate): Double {
    val intersection = (minOf(a.endMs, b.endMs) - maxOf(a.startMs, b.startMs)).coerceAtLeast(0L)
    val union = (maxOf(a.endMs, b.endMs) - minOf(a.startMs, b.startMs)).coerceAtLeast(1L)
    return intersection.toDouble() / union.toDouble()
}

/**
 * Picks [maxCount] candidates: the best one of each reason first (up to [minDistinctReasons]
 * reasons, strongest reasons first), then the rest by score.
 */
internal fun ClipRecallEngine.diversifyByReason(
    candidates: List<RawCandidate>,
    maxCount: Int,
    minDistinctReasons: Int,
): List<RawCandidate> {
    val byScore = candidates.sortedWith(compareByDescending<RawCandidate> { it.score }.thenBy { it.startMs })
    val leaders = byScore.distinctBy { it.reasonId }.take(minDistinctReasons.coerceAtLeast(0))
    return (leaders + byScore.filterNot { it in leaders }).take(maxCount.coerceAtLeast(0))
}

/**
 * Joins candidates (in time order) that overlap or lie within [denseMergeGapMs] of each other,
 * as long as the joined clip stays within [maxMergedClipMs]. The stronger candidate gives the
 * joined one its score and reason.
 */
internal fun ClipRecallEngine.mergeDenseCandidates(
    candidates: List<RawCandidate>,
    denseMergeEnabled: Boolean,
    denseMergeGapMs: Long,
    maxMergedClipMs: Long,
): List<RawCandidate> {
    if (!denseMergeEnabled) return candidates
    val merged = mutableListOf<RawCandidate>()
    candidates.sortedBy { it.startMs }.forEach { candidate ->
        val last = merged.lastOrNull()
        if (
            last != null &&
            candidate.startMs - last.endMs <= denseMergeGapMs &&
            maxOf(last.endMs, candidate.endMs) - last.startMs <= maxMergedClipMs
        ) {
            val lead = if (candidate.score > last.score) candidate else last
            merged[merged.lastIndex] = RawCandidate(
                startMs = last.startMs,
                endMs = maxOf(last.endMs, candidate.endMs),
                score = lead.score,
                reasonId = lead.reasonId,
            )
        } else {
            merged += candidate
        }
    }
    return merged
}

/**
 * Builds the clip for one candidate: its signal profile from the signals inside its range, the
 * quality tags and penalty, and its reasons (the candidate's own first). Motion that is mostly a
 * person's is relabelled PERSON_ACTION.
 */
internal fun ClipRecallEngine.createCandidateClip(
    index: Int,
    raw: RawCandidate,
    qualityDecision: ClipQualityFilter.Decision,
    signals: List<SignalPoint>,
): CandidateClip {
    val inside = signals.filter { it.centerMs in raw.startMs..raw.endMs }
    val audio = inside.filter { it.reason.isAudio() }
    val video = inside.filterNot { it.reason.isAudio() }
    val profile = ClipSignalProfile(
        motionScore = video.maxOfOrNull { it.strength }?.toFloat() ?: 0f,
        personActionScore = video.maxOfOrNull { it.strength * it.personAffinity }?.toFloat() ?: 0f,
        personSupportScore = if (video.isEmpty()) 0f else video.map { it.personAffinity }.average().toFloat(),
        cameraMotionScore = video.maxOfOrNull { it.strength * it.cameraAffinity }?.toFloat() ?: 0f,
        visualCutScore = video.filter { it.reason == SignalReason.LUMA_JUMP }.maxOfOrNull { it.strength }?.toFloat() ?: 0f,
        centroidJumpScore = video.filter { it.reason == SignalReason.CENTROID_JUMP }.maxOfOrNull { it.strength }?.toFloat() ?: 0f,
        audioJumpScore = audio.maxOfOrNull { it.strength }?.toFloat() ?: 0f,
    )
    val motionReasons = setOf(ClipReasonIds.GENERIC_MOTION, ClipReasonIds.CAMERA_MOTION, ClipReasonIds.MOTION_CHANGE)
    val reason = if (raw.reasonId in motionReasons && profile.personActionScore >= config.personActionReasonThreshold) {
        ClipReasonIds.PERSON_ACTION
    } else {
        raw.reasonId
    }
    val reasons = (listOf(reason) + inside.sortedByDescending { it.strength }.map { reasonIdFor(it) }).distinct()
    val score = (raw.score - qualityDecision.scorePenalty).coerceIn(0, 100)
    return CandidateClip(
        id = "clip-$index-${raw.startMs}",
        startMs = raw.startMs,
        endMs = raw.endMs,
        reason = reason,
        reasons = reasons,
        score = score,
        confidence = score / 100f,
        signalProfile = profile,
        qualityTags = qualityDecision.tags,
    )
}

private fun SignalReason.isAudio(): Boolean =
    this == SignalReason.AUDIO_JUMP || this == SignalReason.AUDIO_SUSTAIN || this == SignalReason.AUDIO_BREAKOUT

private fun ClipRecallEngine.reasonIdFor(signal: SignalPoint): String = when (signal.reason) {
    SignalReason.LUMA_JUMP -> ClipReasonIds.LUMA_JUMP
    SignalReason.CENTROID_JUMP -> ClipReasonIds.CENTROID_JUMP
    SignalReason.AUDIO_JUMP -> ClipReasonIds.AUDIO_JUMP
    SignalReason.AUDIO_SUSTAIN -> ClipReasonIds.AUDIO_SUSTAIN
    SignalReason.AUDIO_BREAKOUT -> ClipReasonIds.AUDIO_BREAKOUT
    SignalReason.MOTION_SHIFT -> if (signal.cameraAffinity >= config.cameraMotionSignalThreshold) {
        ClipReasonIds.CAMERA_MOTION
    } else {
        ClipReasonIds.GENERIC_MOTION
    }
}

private const val ANCHOR_SCORE = 48
