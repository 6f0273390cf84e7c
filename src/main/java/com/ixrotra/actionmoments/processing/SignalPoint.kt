/*
 * Scored signal at a millisecond centre time; both affinities default to zero.
 */
package com.ixrotra.actionmoments.processing

data class SignalPoint(
    val centerMs: Long,
    val strength: Double,
    val reason: SignalReason,
    val personAffinity: Double = 0.0,
    val cameraAffinity: Double = 0.0,
)
