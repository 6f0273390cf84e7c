/*
 * Adapts a Boolean toggle callback to toggleAllClips, passing the shared clip list and the value
 * as checked.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip

internal class ToggleAllClipsHandler(
    private val clips: SnapshotStateList<CandidateClip>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        toggleAllClips(clips = clips, checked = enabled)
    }
}
