package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * Select all / none: every clip gets the checked flag. Clips that already have it are returned as
 * the same instances, so only the clips that change are new.
 */
fun toggleAllClipSelection(
    clips: List<CandidateClip>,
    checked: Boolean,
): List<CandidateClip> {
    return clips.map { clip ->
        if (clip.selected == checked) clip else clip.copy(selected = checked)
    }
}

/**
 * True when at least one clip has this detection reason and all clips with it are selected.
 */
fun isReasonGroupFullySelected(
    clips: List<CandidateClip>,
    reason: String,
): Boolean {
    val group = clips.filter { it.reason == reason }
    return group.isNotEmpty() && group.all { it.selected }
}

/**
 * Toggles the clips of one detection reason: a fully selected group is deselected, otherwise the
 * whole group is selected. Clips with another reason are returned unchanged, in the same order.
 */
fun toggleReasonGroupSelection(
    clips: List<CandidateClip>,
    reason: String,
): List<CandidateClip> {
    val checked = !isReasonGroupFullySelected(clips, reason)
    return clips.map { clip ->
        if (clip.reason != reason || clip.selected == checked) clip else clip.copy(selected = checked)
    }
}

/**
 * Sets the selection flag of the clip with clipId. An unknown id, or a clip that already has the
 * flag, leaves the list untouched.
 */
fun updateClipSelectionById(
    clips: MutableList<CandidateClip>,
    clipId: String,
    checked: Boolean,
) {
    val index = clips.indexOfFirst { it.id == clipId }
    if (index >= 0 && clips[index].selected != checked) {
        clips[index] = clips[index].copy(selected = checked)
    }
}

/**
 * Moves a near-miss clip into the candidate list: it leaves nearMissClips, joins clips (selected,
 * at its place in start order) and its id is recorded in promotedNearMissIds, so later merges keep
 * it among the candidates. Returns the clip as it now stands in the candidate list; a clip already
 * there is returned as it is.
 */
fun promoteNearMissToPrimary(
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    clip: CandidateClip,
): CandidateClip {
    val nearMissIndex = nearMissClips.indexOfFirst { it.id == clip.id }
    val source = if (nearMissIndex >= 0) nearMissClips.removeAt(nearMissIndex) else clip
    if (source.id !in promotedNearMissIds) {
        promotedNearMissIds.add(source.id)
    }
    clips.firstOrNull { it.id == source.id }?.let { return it }
    val promoted = source.copy(selected = true)
    val insertAt = clips.indexOfFirst { it.startMs > promoted.startMs }
    if (insertAt >= 0) clips.add(insertAt, promoted) else clips.add(promoted)
    return promoted
}
