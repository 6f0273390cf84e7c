package com.ixrotra.actionmoments.model

/**
 * The reason ids that the engine assigns to clips (CandidateClip.reason / reasons). Each id is the
 * suffix of its clip_reason_* string.
 */
object ClipReasonIds {
    // Anchor picks at fixed stages of the video, used when signals are sparse.
    const val STAGE_EARLY = "stage_early"
    const val STAGE_EARLY_MID = "stage_early_mid"
    const val STAGE_MID = "stage_mid"
    const val STAGE_LATE_MID = "stage_late_mid"
    const val STAGE_LATE = "stage_late"
    const val STAGE_FALLBACK = "stage_fallback"

    const val PERSON_ACTION = "person_action"
    const val MOTION_CHANGE = "motion_change"
    const val CAMERA_MOTION = "camera_motion"
    const val CENTROID_JUMP = "centroid_jump"
    const val LUMA_JUMP = "luma_jump"
    const val AUDIO_JUMP = "audio_jump"
    const val AUDIO_SUSTAIN = "audio_sustain"
    const val AUDIO_BREAKOUT = "audio_breakout"
    const val GENERIC_MOTION = "generic_motion"
}
