package com.ixrotra.actionmoments.feedback

/**
 * The user's learned preference, as offsets on the scanner's parameters and reason scores. All
 * zero (the default) is neutral: the scanner then uses its configs and the engine's reasons as
 * they are.
 */
data class LocalParamBias(
    val motionThresholdBias: Float = 0f,
    val sparseThresholdBias: Float = 0f,
    val cameraMotionBias: Float = 0f,
    val personActionBias: Float = 0f,
) {
    fun isNeutral(): Boolean =
        motionThresholdBias == 0f && sparseThresholdBias == 0f && cameraMotionBias == 0f && personActionBias == 0f
}
