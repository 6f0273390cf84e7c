/*
 * No-argument callback that flips the near-miss expanded flag on each call, based on its current
 * value.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ToggleNearMissAction(
    private val nearMissExpanded: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        nearMissExpanded.value = !nearMissExpanded.value
    }
}
