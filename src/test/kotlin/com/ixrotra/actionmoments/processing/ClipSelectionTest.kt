package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.model.CandidateClip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipSelectionTest {
    private fun clip(id: String, startMs: Long, reason: String = "luma_jump", selected: Boolean = true) =
        CandidateClip(id = id, startMs = startMs, endMs = startMs + 3_000L, reason = reason, score = 70, selected = selected)

    private val clips = listOf(
        clip("a", 0L, "audio_jump", selected = false),
        clip("b", 5_000L),
        clip("c", 9_000L, "audio_jump"),
        clip("d", 14_000L, selected = false),
    )

    @Test
    fun selectAllChangesOnlyClipsWithTheOtherFlag() {
        val all = toggleAllClipSelection(clips, true)
        assertTrue(all.all { it.selected })
        assertSame(clips[1], all[1])
        assertEquals(listOf(true, false, false, true), toggleAllClipSelection(clips, false).zip(clips).map { (n, o) -> n === o })
    }

    @Test
    fun reasonGroupToggleSelectsThenDeselectsOnlyThatReason() {
        assertFalse(isReasonGroupFullySelected(clips, "audio_jump"))
        val selected = toggleReasonGroupSelection(clips, "audio_jump")
        assertEquals(listOf(true, true, true, false), selected.map { it.selected })
        assertTrue(isReasonGroupFullySelected(selected, "audio_jump"))
        val cleared = toggleReasonGroupSelection(selected, "audio_jump")
        assertEquals(listOf(false, true, false, false), cleared.map { it.selected })
        assertSame(selected[1], cleared[1])
        assertFalse(isReasonGroupFullySelected(clips, "no_such_reason"))
    }

    @Test
    fun clipSelectionByIdTouchesOnlyThatClip() {
        val list = clips.toMutableList()
        updateClipSelectionById(list, "d", true)
        updateClipSelectionById(list, "missing", false)
        assertEquals(listOf(false, true, true, true), list.map { it.selected })
    }

    @Test
    fun promotingANearMissMovesItIntoTheCandidatesInStartOrder() {
        val candidates = mutableListOf(clips[0], clips[3])
        val nearMiss = mutableListOf(clip("n1", 7_000L, selected = false), clip("n2", 20_000L))
        val promotedIds = mutableListOf<String>()

        val promoted = promoteNearMissToPrimary(candidates, nearMiss, promotedIds, nearMiss[0])

        assertEquals(listOf("a", "n1", "d"), candidates.map { it.id })
        assertTrue(promoted.selected)
        assertEquals(listOf("n2"), nearMiss.map { it.id })
        assertEquals(listOf("n1"), promotedIds)
        // Promoting it again changes nothing.
        assertSame(promoted, promoteNearMissToPrimary(candidates, nearMiss, promotedIds, promoted))
        assertEquals(3, candidates.size)
        assertEquals(listOf("n1"), promotedIds)
    }
}
