/*
 * Replaces the contents of a CandidateClip list with each new result, keeping the same list
 * instance.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip

internal class BaseAnalyzedClipsUpdater(private val baseAnalyzedClips: SnapshotStateList<CandidateClip>) :
    (List<CandidateClip>) -> Unit {
    override fun invoke(clipsResult: List<CandidateClip>) {
        // Clearing first means an empty result leaves the list empty rather than keeping old
        // clips.
        baseAnalyzedClips.clear()
        baseAnalyzedClips.addAll(clipsResult)
    }
}
