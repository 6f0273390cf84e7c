/*
 * Disposal result for a player effect that first detaches the listener and then releases the
 * player.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposableResult(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Once the player is released it cannot be reused, so release comes last.
        player.release()
    }
}
