package com.ixrotra.actionmoments.processing

/**
 * Tags clips whose frames look poor: too dark, overexposed, flat (little texture) or static (no
 * motion at any sample inside). Each tag costs qualityTagPenalty score points. Clips with no
 * sample inside their range are not judged.
 */
internal class ClipQualityFilter(private val config: ClipRecallEngine.RecallConfig) {

    /** One sampled frame as the filter sees it: texture in [0, 1], mean luma 0..255, motion in [0, 1]. */
    data class SamplePoint(
        val timeMs: Long,
        val textureScore: Double,
        val meanLuma: Float,
        val motionScore: Double,
    )

    data class Decision(
        val tags: List<String>,
        val scorePenalty: Int,
    )

    fun assess(startMs: Long, endMs: Long, samples: List<SamplePoint>): Decision {
        val inside = samples.filter { it.timeMs in startMs..endMs }
        if (inside.isEmpty()) return Decision(emptyList(), 0)
        val meanLuma = inside.map { it.meanLuma.toDouble() }.average()
        val tags = buildList {
            if (meanLuma < config.darkLumaThreshold) add(TAG_DARK)
            if (meanLuma > config.brightLumaThreshold) add(TAG_OVEREXPOSED)
            if (inside.maxOf { it.textureScore } < config.lowTextureThreshold) add(TAG_LOW_TEXTURE)
            if (inside.maxOf { it.motionScore } < config.staticMotionThreshold) add(TAG_STATIC)
        }
        return Decision(tags, tags.size * config.qualityTagPenalty)
    }

    companion object {
        const val TAG_DARK = "dark"
        const val TAG_OVEREXPOSED = "overexposed"
        const val TAG_LOW_TEXTURE = "low_texture"
        const val TAG_STATIC = "static"
    }
}
