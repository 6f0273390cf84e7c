/*
 * Binds the near-miss expanded flag state into a (Boolean) -> Unit that forwards each value to
 * setNearMissExpanded.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class NearMissExpandedSetter(
    private val nearMissExpandedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setNearMissExpanded(nearMissExpandedState, value)
    }
}
