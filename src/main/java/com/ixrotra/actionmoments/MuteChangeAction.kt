/*
 * Boolean callback that stores each value it receives in the mute Compose state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class MuteChangeAction(
    private val isMuted: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        isMuted.value = value
    }
}
