/*
 * No-argument callback that asks the remote camera session to open system Wi-Fi settings for its
 * current dialog.
 */
package com.ixrotra.actionmoments

import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal class OpenWifiSettingsAction(
    private val remoteCameraSession: RemoteCameraSession,
) : () -> Unit {
    override operator fun invoke() {
        remoteCameraSession.openSystemWifiSettingsForCurrentDialog()
    }
}
