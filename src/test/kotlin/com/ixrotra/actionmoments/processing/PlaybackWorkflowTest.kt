package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackWorkflowTest {
    private val clip = CandidateClip(id = "c1", startMs = 10_000L, endMs = 14_000L, reason = "luma_jump", score = 80)
    private val controller = PlaybackController()

    @Test
    fun clipFromFullModeRemembersTheFullPositionAndFullPlayResumesIt() {
        val selection = buildClipPlaySelection(PlayMode.FULL, 5_000L, null, clip)
        assertEquals(ClipPlaySelection(5_000L, "c1", "c1", PlayMode.CLIP, 10_000L), selection)

        // Paused in full mode: play resumes at the remembered position.
        val resume = buildFullPlaybackTransition(true, PlayMode.FULL, false, 0L, selection.fullResumePositionMs)!!
        assertEquals(5_000L, resume.seekToMs)
        assertTrue(resume.shouldPlay && !resume.shouldPause)
        // Playing in full mode: pause there and remember that position.
        val pause = buildFullPlaybackTransition(true, PlayMode.FULL, true, 7_500L, 5_000L)!!
        assertEquals(7_500L, pause.fullResumePositionMs)
        assertTrue(pause.shouldPause && !pause.shouldPlay)
        assertNull(buildFullPlaybackTransition(false, PlayMode.FULL, false, 0L, 0L))
    }

    @Test
    fun replayingTheActiveClipResumesInsideItButRestartsAtItsEnd() {
        assertEquals(12_000L, buildClipPlaySelection(PlayMode.CLIP, 12_000L, "c1", clip).seekToMs)
        assertEquals(10_000L, buildClipPlaySelection(PlayMode.CLIP, 14_000L, "c1", clip).seekToMs)
        // Coming from another clip, the full-video position is not taken from the clip position.
        assertEquals(0L, buildClipPlaySelection(PlayMode.CLIP, 12_000L, "other", clip).fullResumePositionMs)
    }

    @Test
    fun atTheClipEndClipModeLoopsWhenLoopIsOnAndStopsWhenOff() {
        val none = PlaybackController.Decision(null, pause = false, resumePlay = false)
        assertEquals(none, controller.decideClipBoundary(13_900L, 10_000L, 14_000L, loopEnabled = true, wasPlaying = true))
        assertEquals(
            PlaybackController.Decision(10_000L, pause = false, resumePlay = false),
            controller.decideClipBoundary(14_020L, 10_000L, 14_000L, loopEnabled = true, wasPlaying = true),
        )
        // Ended at the clip end (player stopped): looping starts it again.
        assertTrue(controller.decideClipBoundary(14_000L, 10_000L, 14_000L, true, wasPlaying = false).resumePlay)
        assertEquals(
            PlaybackController.Decision(14_000L, pause = true, resumePlay = false),
            controller.decideClipBoundary(14_020L, 10_000L, 14_000L, loopEnabled = false, wasPlaying = true),
        )
        // Already stopped at the end: left alone on every later poll.
        assertEquals(none, controller.decideClipBoundary(14_000L, 10_000L, 14_000L, false, wasPlaying = false))
    }

    @Test
    fun endOfMediaRestartsOnlyTheLoopedFullVideo() {
        assertEquals(PlaybackController.Decision(0L, false, true), controller.decideOnPlaybackEnded(true, true))
        assertFalse(controller.decideOnPlaybackEnded(true, false).resumePlay)
        assertNull(controller.decideOnPlaybackEnded(false, true).seekToMs)
    }
}
