/*
 * Tests the clip selection helpers: select all, toggling one reason group, setting selection by
 * id, and promoting a near miss. Several checks use assertSame to show that clips whose flag does
 * not change keep their instance.
 */
package com.ixrotra.actionmoments.processing

import androidx.compose.runtime.mutableStateListOf
import com.ixrotra.actionmoments.isReasonGroupSelected
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.toggleAllClips
import com.ixrotra.actionmoments.toggleReasonGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ClipSelectionTest {
    private fun clip(id: String, startMs: Long, reason: String = "luma_jump", selected: Boolean = true) =
        CandidateClip(id = id, startMs = startMs, endMs = startMs + 3_000L, reason = reason, score = 70, selected = selected)

    /**
     * Fixture: "a" (audio_jump, off), "b" (luma_jump, on), "c" (audio_jump, on), "d" (luma_jump,
     * off).
     */
    private val clips = listOf(
        clip("a", 0L, "audio_jump", selected = false),
        clip("b", 5_000L),
        clip("c", 9_000L, "audio_jump"),
        clip("d", 14_000L, selected = false),
    )

    @Test
    fun selectAllChangesOnlyClipsWithTheOtherFlag() {
        val list = mutableStateListOf(*clips.toTypedArray())
        toggleAllClips(list, true)
        assertTrue(list.all { it.selected })
        assertSame(clips[1], list[1])
        // Deselecting everything replaces only "b" and "c"; "a" and "d" are already off and stay
        // the same objects.
        assertEquals(listOf(true, false, false, true), toggleAllClipSelection(clips, false).zip(clips).map { (n, o) -> n === o })
    }

    @Test
    fun reasonGroupToggleSelectsThenDeselectsOnlyThatReason() {
        val list = mutableStateListOf(*clips.toTypedArray())
        assertFalse(isReasonGroupSelected(list, "audio_jump"))
        // The audio group is not fully selected, so the first toggle selects both of its clips.
        // The second toggle then deselects them, leaving "b" untouched.
        toggleReasonGroup(list, "audio_jump")
        assertEquals(listOf(true, true, true, false), list.map { it.selected })
        assertTrue(isReasonGroupSelected(list, "audio_jump"))
        val selectedB = list[1]
        toggleReasonGroup(list, "audio_jump")
        assertEquals(listOf(false, true, false, false), list.map { it.selected })
        assertSame(selectedB, list[1])
        // A reason with no clips does not count as fully selected.
        assertFalse(isReasonGroupFullySelected(clips, "no_such_reason"))
    }

    @Test
    fun clipSelectionByIdTouchesOnlyThatClip() {
        val list = clips.toMutableList()
        updateClipSelectionById(list, "d", true)
        // An unknown id changes nothing.
        updateClipSelectionById(list, "missing", false)
        assertEquals(listOf(false, true, true, true), list.map { it.selected })
    }

    @Test
    fun promotingANearMissMovesItIntoTheCandidatesInStartOrder() {
        val candidates = mutableListOf(clips[0], clips[3])
        val nearMiss = mutableListOf(clip("n1", 7_000L, selected = false), clip("n2", 20_000L))
        val promotedIds = mutableListOf<String>()

        // n1 at 7 000 ms is inserted between "a" (0) and "d" (14 000). It becomes selected, leaves
        // the near-miss list and is recorded as promoted.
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
