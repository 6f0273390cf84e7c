/*
 * Sets the player's volume to silent while the muted state is true, otherwise to full.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun appScreenApplyVolume(player: ExoPlayer, isMutedState: MutableState<Boolean>) {
    player.volume = if (isMutedState.value) 0f else 1f
}
