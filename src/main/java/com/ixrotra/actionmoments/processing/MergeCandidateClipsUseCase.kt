package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * Merges a new analysis result into the clips already on screen. A new clip that overlaps a current
 * clip by at least half of the shorter one is the same moment: it takes the current clip's id and
 * selection, so playback and the user's choices survive a partial update or a re-rank. With
 * [allowShrink] false, current clips that the new result no longer contains are kept, so the list
 * never shrinks while an analysis is still streaming.
 */
class MergeCandidateClipsUseCase {
    operator fun invoke(
        existing: List<CandidateClip>,
        incoming: List<CandidateClip>,
        allowShrink: Boolean = true,
    ): List<CandidateClip> {
        val unmatched = existing.toMutableList()
        val merged = incoming.map { clip ->
            val match = unmatched
                .filter { sameMoment(it, clip) }
                .maxByOrNull { overlapMs(it, clip) }
            if (match == null) {
                clip
            } else {
                unmatched.remove(match)
                clip.copy(id = match.id, selected = match.selected)
            }
        }
        val kept = if (allowShrink) emptyList() else unmatched
        return (merged + kept).sortedBy { it.startMs }
    }

    private fun sameMoment(a: CandidateClip, b: CandidateClip): Boolean {
        val shorter = minOf(a.endMs - a.startMs, b.endMs - b.startMs).coerceAtLeast(1L)
        return overlapMs(a, b) * 2 >= shorter
    }

    private fun overlapMs(a: CandidateClip, b: CandidateClip): Long =
        (minOf(a.endMs, b.endMs) - maxOf(a.startMs, b.startMs)).coerceAtLeast(0L)
}
