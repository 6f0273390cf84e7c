/*
 * Exposes the video duration state as a (Long) -> Unit; each call forwards its value to
 * setVideoDurationMs.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState

internal class VideoDurationSetter(private val videoDurationMsState: MutableLongState) :
    (Long) -> Unit {
    override fun invoke(it: Long) = setVideoDurationMs(videoDurationMsState, it)
}
