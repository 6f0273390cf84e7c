/*
 * Player listener that copies ExoPlayer events into Compose state: the playing flag, the duration
 * and the video aspect ratio. When playback ends, it asks the playback controller what to do. It
 * passes whether full mode is active and the loop flag, then applies the returned seek and resume.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.PlaybackController

internal class PlayerListener(
    private val isPlayerPlaying: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val playbackController: PlaybackController,
    private val videoDurationMs: MutableLongState,
    private val playMode: MutableState<PlayMode>,
    private val clipLoop: MutableState<Boolean>,
    private val videoAspect: MutableState<Float>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayerPlaying.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val duration = player.duration
        // Duration stays unknown, a negative value, until the media is prepared, so only positive
        // values overwrite the stored duration.
        if (duration > 0L) videoDurationMs.longValue = duration
        if (playbackState == Player.STATE_ENDED) {
            val decision = playbackController.decideOnPlaybackEnded(
                playMode.value == PlayMode.FULL,
                clipLoop.value,
            )
            // The seek is applied before resuming, so playback resumes from the new position.
            decision.seekToMs?.let(player::seekTo)
            if (decision.resumePlay) player.play()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // For example, 1920x1080 gives about 1.78. Zero sizes are skipped above, which avoids
            // dividing by zero.
            videoAspect.value = videoSize.width.toFloat() / videoSize.height.toFloat()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isPlayerPlaying.value = false
    }
}
