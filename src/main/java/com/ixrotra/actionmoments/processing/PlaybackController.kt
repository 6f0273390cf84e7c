package com.ixrotra.actionmoments.processing

/**
 * Decides what the player does at the edges of playback: at the end of a clip in clip mode (loop
 * back to the clip start, or stop there), and when the media itself has ended.
 * The controller holds no state; the screen applies each decision to its player.
 */
class PlaybackController {

    /**
     * One playback decision. The seek (when not null) is applied first, then the pause or the
     * resume.
     */
    data class Decision(
        val seekToMs: Long?,
        val pause: Boolean,
        val resumePlay: Boolean,
    )

    /**
     * Clip mode: inside the clip nothing happens. At or past the clip end, with loop on, the player
     * goes back to the clip start (and is started again if it had stopped); with loop off, a playing
     * player is paused at the clip end. A player already stopped there is left alone, so polling
     * does not seek it again and again.
     */
    fun decideClipBoundary(
        currentPositionMs: Long,
        clipStartMs: Long,
        clipEndMs: Long,
        loopEnabled: Boolean,
        wasPlaying: Boolean,
    ): Decision {
        if (currentPositionMs < clipEndMs) {
            return NO_ACTION
        }
        return when {
            loopEnabled -> Decision(seekToMs = clipStartMs, pause = false, resumePlay = !wasPlaying)
            wasPlaying -> Decision(seekToMs = clipEndMs, pause = true, resumePlay = false)
            else -> NO_ACTION
        }
    }

    /**
     * The media has ended. In full-video mode with loop on, playback starts again from 0; otherwise
     * the player stays at the end (a clip reaching the end of the media is handled by the clip
     * boundary decision).
     */
    fun decideOnPlaybackEnded(
        isFullMode: Boolean,
        loopEnabled: Boolean,
    ): Decision {
        return if (isFullMode && loopEnabled) {
            Decision(seekToMs = 0L, pause = false, resumePlay = true)
        } else {
            NO_ACTION
        }
    }

    private companion object {
        val NO_ACTION = Decision(seekToMs = null, pause = false, resumePlay = false)
    }
}
