/*
 * Wraps the scanning flag state as a (Boolean) -> Unit that forwards to setScanning.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ScanningSetter(private val scanningState: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setScanning(scanningState, it)
}
