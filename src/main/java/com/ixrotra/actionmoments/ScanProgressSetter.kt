package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * Adapts the state holder to (Float) -> Unit for callers expecting a plain setter lambda.
 */
internal class ScanProgressSetter(private val scanProgressState: MutableState<Float>) :
    (Float) -> Unit {
    override fun invoke(it: Float) = setScanProgress(scanProgressState, it)
}
