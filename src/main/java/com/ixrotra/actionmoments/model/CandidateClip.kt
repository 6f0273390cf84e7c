package com.ixrotra.actionmoments.model

/**
 * One candidate moment of the analysed video: a time range with the reason the engine found it,
 * its score (0..100) and confidence (score / 100), the selection flag of the candidate list, and
 * the bonuses that the template, the AI rerank and the novelty check added to the score.
 */
data class CandidateClip(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val reason: String,
    val reasons: List<String> = listOf(reason),
    val score: Int,
    val confidence: Float = score / 100f,
    val selected: Boolean = true,
    val signalProfile: ClipSignalProfile = ClipSignalProfile(),
    val templateBonus: Int = 0,
    val aiBonus: Int = 0,
    val noveltyBonus: Int = 0,
    val qualityTags: List<String> = emptyList(),
    // Set while duplicate suppression runs; suppressed clips are dropped before anyone sees them.
    val isDuplicate: Boolean = false,
)

/**
 * The signal mix measured inside a clip's range, each score in [0, 1]. The template engine and the
 * scanner's reason preference read it to re-rank and re-label clips.
 */
data class ClipSignalProfile(
    val motionScore: Float = 0f,
    val personActionScore: Float = 0f,
    val personSupportScore: Float = 0f,
    val cameraMotionScore: Float = 0f,
    val visualCutScore: Float = 0f,
    val centroidJumpScore: Float = 0f,
    val audioJumpScore: Float = 0f,
    val noveltyRatio: Float = 0f,
) {
    /** The strongest of the clip's own signals: motion, person action, visual cut, centroid or audio. */
    fun primarySignalStrength(): Float = maxOf(
        motionScore,
        personActionScore,
        visualCutScore,
        centroidJumpScore,
        audioJumpScore,
    ).coerceIn(0f, 1f)
}
