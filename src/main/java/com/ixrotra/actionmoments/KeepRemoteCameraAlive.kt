package com.ixrotra.actionmoments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import kotlinx.coroutines.delay

internal suspend fun keepRemoteCameraAlive(
    shouldKeepRemoteCameraAlive: Boolean,
    lifecycleOwner: LifecycleOwner,
    remoteCameraSession: RemoteCameraSession
) {
    if (!shouldKeepRemoteCameraAlive) {
        return
    }
    val lifecycle = lifecycleOwner.lifecycle
    val resumed = Lifecycle.State.RESUMED
    // The loop is cancelled when the lifecycle falls below RESUMED. Because the heartbeat comes
    // before the delay, each resume sends one immediately.
    lifecycle.repeatOnLifecycle(resumed) {
        // Heartbeat every 12 seconds while the screen is resumed
        while (true) {
            remoteCameraSession.runHeartbeatOnce()
            delay(12_000L)
        }
    }
}
