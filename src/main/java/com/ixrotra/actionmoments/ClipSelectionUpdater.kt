/*
 * Adapts updateClipSelectionById into a (clipId, checked) callback bound to one clip list, so
 * callers pass only the id and new checked value.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.updateClipSelectionById

internal class ClipSelectionUpdater(
    private val clips: SnapshotStateList<CandidateClip>,
) : (String, Boolean) -> Unit {
    override fun invoke(clipId: String, checked: Boolean) {
        updateClipSelectionById(clips, clipId, checked)
    }
}
