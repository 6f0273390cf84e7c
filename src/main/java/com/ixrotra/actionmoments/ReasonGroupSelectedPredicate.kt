/*
 * Binds a clip list to isReasonGroupSelected, giving a predicate that answers for any reason group
 * name.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip

internal class ReasonGroupSelectedPredicate(
    private val clips: SnapshotStateList<CandidateClip>,
) : (String) -> Boolean {
    override fun invoke(group: String): Boolean = isReasonGroupSelected(clips, group)
}
