/*
 * Wraps a nullable clip id state as a (String?) -> Unit that forwards each value to
 * setActiveClipId.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ActiveClipIdSetter(private val activeClipIdState: MutableState<String?>) :
    (String?) -> Unit {
    override fun invoke(it: String?) = setActiveClipId(activeClipIdState, it)
}
