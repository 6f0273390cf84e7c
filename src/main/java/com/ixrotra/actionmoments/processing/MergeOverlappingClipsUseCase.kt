package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * Joins clips whose ranges overlap into one clip spanning both. The higher-scored clip leads: its
 * id, score, reason and bonuses stay, the other's reasons and quality tags are appended, and the
 * joined clip is selected when either was. Clips that only touch (one ends where the next starts)
 * stay apart. The result is in time order.
 */
class MergeOverlappingClipsUseCase {
    operator fun invoke(clips: List<CandidateClip>): List<CandidateClip> {
        val result = mutableListOf<CandidateClip>()
        clips.sortedBy { it.startMs }.forEach { clip ->
            val last = result.lastOrNull()
            if (last != null && clip.startMs < last.endMs) {
                result[result.lastIndex] = join(last, clip)
            } else {
                result += clip
            }
        }
        return result
    }

    private fun join(a: CandidateClip, b: CandidateClip): CandidateClip {
        val (lead, other) = if (b.score > a.score) b to a else a to b
        return lead.copy(
            startMs = minOf(a.startMs, b.startMs),
            endMs = maxOf(a.endMs, b.endMs),
            reasons = (lead.reasons + other.reasons).distinct(),
            qualityTags = (lead.qualityTags + other.qualityTags).distinct(),
            selected = a.selected || b.selected,
        )
    }
}
