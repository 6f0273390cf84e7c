package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * Adapts the state holder to (Float?) -> Unit; null is forwarded unchanged.
 */
internal class ScanProgressSetter(private val scanProgressDelegate: MutableState<Float?>) :
    (Float?) -> Unit {
    override fun invoke(it: Float?) = setScanProgress(scanProgressDelegate, it)
}
