/*
 * Boolean callback that stores each value it receives in the clip-loop Compose state, replacing
 * the previous value.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ClipLoopChangeAction(
    private val clipLoop: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        clipLoop.value = value
    }
}
