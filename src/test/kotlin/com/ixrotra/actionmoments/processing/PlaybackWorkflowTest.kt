/*
 * Checks how playback moves between full-video and clip modes, using a real ExoPlayer under
 * Robolectric and the playback decision builders called directly. The first test runs a whole
 * workflow with Compose state holders standing in for screen state: it picks a clip while in full
 * mode, builds full-play transitions, then returns to the full video. The other tests check where
 * a clip replay seeks, what happens at the clip end with looping on and off, and the end-of-media
 * decision. The shared clip spans 10 000–14 000 ms, and every expected seek comes from those
 * bounds.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.chooseClipAndPlay
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.playOrPauseFullVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackWorkflowTest {
    private val clip = CandidateClip(id = "c1", startMs = 10_000L, endMs = 14_000L, reason = "luma_jump", score = 80)
    /**
     * One controller serves all of a test's calls, and each call gets the position, the bounds and
     * the flags as arguments.
     */
    private val controller = PlaybackController()

    @Test
    fun clipFromFullModeRemembersTheFullPositionAndFullPlayResumesIt() {
        // A real player on the Robolectric context, so that seekTo and playWhenReady can be read
        // back after the workflow calls.
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        player.setMediaItem(MediaItem.fromUri("file:///sdcard/DCIM/ride.mp4"))
        // 5 000 ms is where the full video stands when the clip is chosen, and the test expects
        // that value to be kept as the full resume point.
        player.seekTo(5_000L)
        val playMode = mutableStateOf(PlayMode.FULL)
        val activeClipId = mutableStateOf<String?>(null)
        val focusClipId = mutableStateOf<String?>(null)
        val fullResumeMs = mutableLongStateOf(0L)
        val positionMs = mutableLongStateOf(5_000L)

        // Expected to store 5 000 in fullResumeMs, mark c1 as both active and focused, and move
        // both the player and positionMs to the clip start of 10 000.
        chooseClipAndPlay(false, player, playMode, activeClipId, fullResumeMs, focusClipId, positionMs, clip)

        // The five state values go into one list, so a failure prints all of them together.
        assertEquals(listOf(PlayMode.CLIP, "c1", "c1", 5_000L, 10_000L), listOf(playMode.value, activeClipId.value, focusClipId.value, fullResumeMs.longValue, positionMs.longValue))
        assertEquals(10_000L, player.currentPosition)
        assertTrue(player.playWhenReady)

        // Paused in full mode, play resumes at the remembered position; playing, it pauses there.
        val resume = buildFullPlaybackTransition(true, PlayMode.FULL, false, 0L, fullResumeMs.longValue)!!
        // With the player paused (false) at position 0, the seek target is the remembered 5 000,
        // not the current position.
        assertEquals(5_000L, resume.seekToMs)
        assertTrue(resume.shouldPlay && !resume.shouldPause)
        // Pausing while playing at 7 500 makes 7 500 the new resume point, replacing the 5 000
        // passed in.
        val pause = buildFullPlaybackTransition(true, PlayMode.FULL, true, 7_500L, 5_000L)!!
        assertEquals(7_500L, pause.fullResumePositionMs)
        assertTrue(pause.shouldPause && !pause.shouldPlay)
        // A false first argument builds no transition at all.
        assertNull(buildFullPlaybackTransition(false, PlayMode.FULL, false, 0L, 0L))

        // From clip mode the play-full button resumes the whole video where it was left and drops the clip focus.
        playOrPauseFullVideo(false, player, mutableStateOf(Uri.parse("file:///sdcard/DCIM/ride.mp4")), playMode, fullResumeMs, activeClipId, focusClipId)
        // Full mode is restored, both clip ids are cleared, and the player seeks back to the saved
        // 5 000.
        assertEquals(listOf(PlayMode.FULL, null, null, 5_000L, 5_000L), listOf(playMode.value, activeClipId.value, focusClipId.value, fullResumeMs.longValue, player.currentPosition))
        player.release()
    }

    @Test
    fun replayingTheActiveClipResumesInsideItButRestartsAtItsEnd() {
        // With c1 active, 12 000 lies inside 10 000–14 000, so the replay continues there; at
        // exactly 14 000 it restarts at 10 000.
        assertEquals(12_000L, buildClipPlaySelection(PlayMode.CLIP, 12_000L, "c1", clip).seekToMs)
        assertEquals(10_000L, buildClipPlaySelection(PlayMode.CLIP, 14_000L, "c1", clip).seekToMs)
        // Coming from another clip, the full-video position is not taken from the clip position.
        assertEquals(0L, buildClipPlaySelection(PlayMode.CLIP, 12_000L, "other", clip).fullResumePositionMs)
    }

    @Test
    fun atTheClipEndClipModeLoopsWhenLoopIsOnAndStopsWhenOff() {
        // No seek and neither flag set, meaning the player is left alone.
        val none = PlaybackController.Decision(null, pause = false, resumePlay = false)
        // 13 900 is still 100 ms before the end, so nothing happens even with looping on.
        assertEquals(none, controller.decideClipBoundary(13_900L, 10_000L, 14_000L, loopEnabled = true, wasPlaying = true))
        // 14 020 is 20 ms past the end, so looping seeks back to 10 000; the player is still
        // playing, so no resume flag is needed.
        assertEquals(
            PlaybackController.Decision(10_000L, pause = false, resumePlay = false),
            controller.decideClipBoundary(14_020L, 10_000L, 14_000L, loopEnabled = true, wasPlaying = true),
        )
        // Ended at the clip end (player stopped): looping starts it again.
        assertTrue(controller.decideClipBoundary(14_000L, 10_000L, 14_000L, true, wasPlaying = false).resumePlay)
        // With looping off, the position is pinned to the end at 14 000 and the player is paused.
        assertEquals(
            PlaybackController.Decision(14_000L, pause = true, resumePlay = false),
            controller.decideClipBoundary(14_020L, 10_000L, 14_000L, loopEnabled = false, wasPlaying = true),
        )
        // Already stopped at the end: left alone on every later poll.
        assertEquals(none, controller.decideClipBoundary(14_000L, 10_000L, 14_000L, false, wasPlaying = false))
    }

    @Test
    fun endOfMediaRestartsOnlyTheLoopedFullVideo() {
        // Both flags true restart the media from 0 with resumePlay set; with either flag false,
        // the resume or the seek is dropped.
        assertEquals(PlaybackController.Decision(0L, false, true), controller.decideOnPlaybackEnded(true, true))
        assertFalse(controller.decideOnPlaybackEnded(true, false).resumePlay)
        assertNull(controller.decideOnPlaybackEnded(false, true).seekToMs)
    }
}
