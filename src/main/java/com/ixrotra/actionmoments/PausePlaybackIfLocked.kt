/*
 * When locked, clears playWhenReady and then pauses the ExoPlayer; when unlocked, leaves it
 * untouched.
 */
package com.ixrotra.actionmoments

import androidx.media3.exoplayer.ExoPlayer

/** 回放锁定时暂停 [ExoPlayer]。 */
fun pausePlaybackIfLocked(playbackLocked: Boolean, player: ExoPlayer) {
    if (playbackLocked) {
        player.playWhenReady = false
        player.pause()
    }
}
