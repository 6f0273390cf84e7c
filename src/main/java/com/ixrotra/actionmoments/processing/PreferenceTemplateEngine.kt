package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import kotlin.math.roundToInt

/**
 * Re-ranks clips for a user preference. Each template weighs a clip's signal profile into an
 * affinity in [0, 1]; the affinity becomes a score adjustment between -MAX_PENALTY and +MAX_BONUS,
 * with a bonus for the template's preferred reasons and a penalty for quality tags. NEUTRAL changes
 * nothing.
 */
class PreferenceTemplateEngine {

    enum class Template {
        NEUTRAL,
        MOTION_BURST,
        SCENE_DISCOVERY,
        PERSON_FOCUS,
        HIGHLIGHT,
    }

    /** What the template sees of one clip. */
    data class TemplatedClip(
        val id: String,
        val baseScore: Int,
        val reason: String,
        val reasons: List<String>,
        val signalStrength: Float,
        val signalProfile: ClipSignalProfile,
        val qualityTags: List<String> = emptyList(),
        val noveltyBonus: Int = 0,
    )

    /** Score adjustment per clip id; clips without an entry are unchanged. */
    data class TemplateResult(
        val scoreAdjustments: Map<String, Int>,
    )

    fun apply(template: Template, candidates: List<TemplatedClip>): TemplateResult {
        if (template == Template.NEUTRAL) {
            return TemplateResult(candidates.associate { it.id to 0 })
        }
        return TemplateResult(candidates.associate { it.id to adjustmentFor(template, it) })
    }

    internal fun adjustmentFor(template: Template, clip: TemplatedClip): Int {
        val p = clip.signalProfile
        val affinity = when (template) {
            Template.NEUTRAL -> return 0
            // Fast movement: motion, centroid jumps and visual cuts.
            Template.MOTION_BURST ->
                p.motionScore * 0.5f + p.centroidJumpScore * 0.25f + p.visualCutScore * 0.15f + p.cameraMotionScore * 0.1f
            // Scenery and wide shots: camera movement without people, and novel moments.
            Template.SCENE_DISCOVERY ->
                p.cameraMotionScore * 0.5f + (1f - p.personActionScore) * 0.2f + p.noveltyRatio * 0.3f
            // People in action.
            Template.PERSON_FOCUS ->
                p.personActionScore * 0.7f + p.personSupportScore * 0.3f
            // The strongest peaks, sound included.
            Template.HIGHLIGHT ->
                clip.signalStrength * 0.6f + p.audioJumpScore * 0.25f + p.motionScore * 0.15f
        }.coerceIn(0f, 1f)
        val reasonBonus = if (clip.reasons.any { it in preferredReasons(template) }) REASON_BONUS else 0
        val qualityPenalty = if (clip.qualityTags.isEmpty()) 0 else QUALITY_PENALTY
        val raw = (affinity * (MAX_BONUS + MAX_PENALTY) - MAX_PENALTY).roundToInt() + reasonBonus - qualityPenalty
        return raw.coerceIn(-MAX_PENALTY, MAX_BONUS)
    }

    private fun preferredReasons(template: Template): Set<String> = when (template) {
        Template.NEUTRAL -> emptySet()
        Template.MOTION_BURST -> setOf(ClipReasonIds.GENERIC_MOTION, ClipReasonIds.CENTROID_JUMP, ClipReasonIds.MOTION_CHANGE)
        Template.SCENE_DISCOVERY -> setOf(ClipReasonIds.CAMERA_MOTION, ClipReasonIds.LUMA_JUMP)
        Template.PERSON_FOCUS -> setOf(ClipReasonIds.PERSON_ACTION)
        Template.HIGHLIGHT -> setOf(ClipReasonIds.AUDIO_JUMP, ClipReasonIds.AUDIO_BREAKOUT, ClipReasonIds.AUDIO_SUSTAIN)
    }

    companion object {
        const val MAX_BONUS = 15
        const val MAX_PENALTY = 10
        private const val REASON_BONUS = 4
        private const val QUALITY_PENALTY = 4
    }
}
