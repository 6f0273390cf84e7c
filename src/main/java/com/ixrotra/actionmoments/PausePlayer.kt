/*
 * Exposes pausing the held ExoPlayer as a no-argument callback.
 */
package com.ixrotra.actionmoments

import androidx.media3.exoplayer.ExoPlayer

internal class PausePlayer(
    private val player: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        player.pause()
    }
}
