package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * Adapts the state holder to (Boolean) -> Unit for callers expecting a plain setter lambda.
 */
internal class ScanningSetter(private val scanningDelegate: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setScanning(scanningDelegate, it)
}
