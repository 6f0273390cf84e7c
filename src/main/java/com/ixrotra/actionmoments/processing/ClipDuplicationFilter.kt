package com.ixrotra.actionmoments.processing

/**
 * Finds clips that repeat one another. A clip that overlaps a higher-scored clip by at least
 * duplicateOverlapRatio of the shorter one is suppressed. Among the kept clips, one that starts
 * within sameReasonCrowdingMs of a higher-scored clip with the same reason loses crowdingPenalty
 * points; a clip gets a novelty bonus of 4 when no other kept clip shares its reason, and 4 more
 * when no other kept clip lies within noveltyIsolationMs.
 */
internal class ClipDuplicationFilter(private val config: ClipRecallEngine.RecallConfig) {

    data class ClipFeature(
        val id: String,
        val startMs: Long,
        val endMs: Long,
        val baseScore: Int,
        val reason: String,
    )

    data class Decision(
        val suppressedIds: Set<String>,
        val scoreAdjustments: Map<String, Int>,
        val noveltyBonuses: Map<String, Int>,
    )

    fun analyze(features: List<ClipFeature>): Decision {
        // Higher scores claim their range first; ties go to the earlier clip.
        val ranked = features.sortedWith(compareByDescending<ClipFeature> { it.baseScore }.thenBy { it.startMs })
        val kept = mutableListOf<ClipFeature>()
        val suppressed = linkedSetOf<String>()
        ranked.forEach { feature ->
            if (kept.any { overlapRatio(it, feature) >= config.duplicateOverlapRatio }) {
                suppressed += feature.id
            } else {
                kept += feature
            }
        }
        val adjustments = mutableMapOf<String, Int>()
        kept.forEachIndexed { index, feature ->
            val crowded = kept.subList(0, index).any { stronger ->
                stronger.reason == feature.reason &&
                    kotlin.math.abs(stronger.startMs - feature.startMs) < config.sameReasonCrowdingMs
            }
            if (crowded) adjustments[feature.id] = -config.crowdingPenalty
        }
        val novelty = mutableMapOf<String, Int>()
        kept.forEach { feature ->
            val others = kept.filter { it.id != feature.id }
            var bonus = 0
            if (others.none { it.reason == feature.reason }) bonus += 4
            if (others.none { gapBetween(it, feature) < config.noveltyIsolationMs }) bonus += 4
            if (bonus > 0) novelty[feature.id] = bonus
        }
        return Decision(suppressed, adjustments, novelty)
    }

    private fun overlapRatio(a: ClipFeature, b: ClipFeature): Double {
        val overlap = minOf(a.endMs, b.endMs) - maxOf(a.startMs, b.startMs)
        if (overlap <= 0L) return 0.0
        val shorter = minOf(a.endMs - a.startMs, b.endMs - b.startMs).coerceAtLeast(1L)
        return overlap.toDouble() / shorter.toDouble()
    }

    private fun gapBetween(a: ClipFeature, b: ClipFeature): Long =
        maxOf(a.startMs, b.startMs) - minOf(a.endMs, b.endMs)
}
