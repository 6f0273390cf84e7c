/*
 * Binds the timeline focus clip id state as a (String?) -> Unit; each value goes to
 * setTimelineFocusClipId.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class TimelineFocusClipIdSetter(
    private val timelineFocusClipIdState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(it: String?) = setTimelineFocusClipId(timelineFocusClipIdState, it)
}
