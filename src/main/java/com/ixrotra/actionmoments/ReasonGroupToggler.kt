/*
 * Binds a clip list to toggleReasonGroup so a reason group can be toggled by name alone.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip

internal class ReasonGroupToggler(
    private val clips: SnapshotStateList<CandidateClip>,
) : (String) -> Unit {
    override fun invoke(group: String) {
        toggleReasonGroup(clips, group)
    }
}
