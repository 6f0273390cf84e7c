package com.ixrotra.actionmoments.processing

import android.content.Context

/**
 * The audio-event thresholds the user's device has been tuned to. applyTo writes them into a recall
 * config; signature() names them, so a change of tuning changes the analysis cache key.
 */
data class AudioTuningConfig(
    val jumpThreshold: Double = 0.35,
    val sustainThreshold: Double = 0.6,
    val sustainMinConsecutiveBuckets: Int = 4,
    val breakoutQuietThreshold: Double = 0.15,
    val breakoutJumpThreshold: Double = 0.45,
) {
    fun applyTo(config: ClipRecallEngine.RecallConfig): ClipRecallEngine.RecallConfig = config.copy(
        audioJumpThreshold = jumpThreshold,
        audioSustainThreshold = sustainThreshold,
        audioSustainMinConsecutiveBuckets = sustainMinConsecutiveBuckets,
        audioBreakoutQuietThreshold = breakoutQuietThreshold,
        audioBreakoutJumpThreshold = breakoutJumpThreshold,
    )

    fun signature(): String =
        "j$jumpThreshold-s$sustainThreshold-n$sustainMinConsecutiveBuckets-q$breakoutQuietThreshold-b$breakoutJumpThreshold"
}

/** Reads the audio tuning from the app's preferences; keys that were never written keep the defaults. */
class AudioTuningStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun get(): AudioTuningConfig {
        val defaults = AudioTuningConfig()
        return AudioTuningConfig(
            jumpThreshold = readDouble(KEY_JUMP, defaults.jumpThreshold),
            sustainThreshold = readDouble(KEY_SUSTAIN, defaults.sustainThreshold),
            sustainMinConsecutiveBuckets = prefs.getInt(KEY_SUSTAIN_BUCKETS, defaults.sustainMinConsecutiveBuckets),
            breakoutQuietThreshold = readDouble(KEY_QUIET, defaults.breakoutQuietThreshold),
            breakoutJumpThreshold = readDouble(KEY_BREAKOUT, defaults.breakoutJumpThreshold),
        )
    }

    // Stored as floats; an absent key keeps the exact default, so the signature stays stable.
    private fun readDouble(key: String, default: Double): Double =
        if (prefs.contains(key)) prefs.getFloat(key, default.toFloat()).toDouble() else default

    private companion object {
        const val PREFS_NAME = "audio_tuning"
        const val KEY_JUMP = "jump_threshold"
        const val KEY_SUSTAIN = "sustain_threshold"
        const val KEY_SUSTAIN_BUCKETS = "sustain_min_buckets"
        const val KEY_QUIET = "breakout_quiet_threshold"
        const val KEY_BREAKOUT = "breakout_jump_threshold"
    }
}
