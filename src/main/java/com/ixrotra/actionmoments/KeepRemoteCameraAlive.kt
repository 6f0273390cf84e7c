/*
 * Sends a remote camera heartbeat at once and then every 12 seconds while the lifecycle is
 * resumed, if enabled. The call suspends until the lifecycle is destroyed.
 */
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
    // Pausing cancels the loop at its delay, and each resume restarts it with an immediate
    // heartbeat.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Heartbeat every 12 seconds while the screen is resumed
        while (true) {
            remoteCameraSession.runHeartbeatOnce()
            delay(12_000L)
        }
    }
}
