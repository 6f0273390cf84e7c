/*
 * Promotes a near-miss clip to a primary candidate and confirms it to the user: the three shared
 * lists go to promoteNearMissToPrimary, and the clip it returns supplies the start and end times
 * shown in a short toast.
 */
package com.ixrotra.actionmoments

import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.promoteNearMissToPrimary

internal class NearMissPromoter(
    private val clips: SnapshotStateList<CandidateClip>,
    private val nearMissClips: SnapshotStateList<CandidateClip>,
    private val promotedNearMissIds: SnapshotStateList<String>,
    private val activity: MainActivity,
) : (CandidateClip) -> Unit {
    override fun invoke(clip: CandidateClip) {
        val promoted = promoteNearMissToPrimary(
            clips = clips,
            nearMissClips = nearMissClips,
            promotedNearMissIds = promotedNearMissIds,
            clip = clip,
        )
        // The times come from the returned clip, not the argument, so the toast shows the bounds
        // the promotion produced.
        Toast.makeText(
            activity,
            activity.getString(
                R.string.toast_promoted_to_candidate,
                formatMs(promoted.startMs),
                formatMs(promoted.endMs),
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
