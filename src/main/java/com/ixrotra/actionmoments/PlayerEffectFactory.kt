/*
 * Body of a Compose disposable effect for the player. Each run builds a PlayerListener over the
 * shared playback states, registers it on the player, and returns a PlayerDisposableResult.
 * Disposing that result later removes the listener and releases the player. The registration and
 * the disposal result get the same listener instance, so the removal matches what was added.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.processing.PlaybackController

internal class PlayerEffectFactory(
    private val player: ExoPlayer,
    private val isPlayerPlaying: MutableState<Boolean>,
    private val playbackController: PlaybackController,
    private val videoDurationMs: MutableLongState,
    private val playMode: MutableState<PlayMode>,
    private val clipLoop: MutableState<Boolean>,
    private val videoAspect: MutableState<Float>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override operator fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        val listener = PlayerListener(
            isPlayerPlaying = isPlayerPlaying,
            player = player,
            playbackController = playbackController,
            videoDurationMs = videoDurationMs,
            playMode = playMode,
            clipLoop = clipLoop,
            videoAspect = videoAspect,
        )
        // This registration is undone by PlayerDisposableResult when the effect is disposed.
        player.addListener(listener)
        return PlayerDisposableResult(player, listener)
    }
}
