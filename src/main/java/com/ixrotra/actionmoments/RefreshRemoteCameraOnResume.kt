/*
 * On every resume, calls the session's consume step and then reopens the camera without forcing.
 */
package com.ixrotra.actionmoments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal suspend fun refreshRemoteCameraOnResume(
    remoteCameraSession: RemoteCameraSession,
    lifecycleOwner: LifecycleOwner
) {
    // The flag is read only once, before the resume block is registered. Later resumes run the
    // block without checking it again.
    if (!remoteCameraSession.forceRefreshOnResume) {
        return
    }
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        remoteCameraSession.consumeForceRefreshOnResume()
        remoteCameraSession.open(force = false)
    }
}
