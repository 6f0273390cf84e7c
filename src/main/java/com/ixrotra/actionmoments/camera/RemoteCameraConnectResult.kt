package com.ixrotra.actionmoments.camera

/**
 * What tapping a connect option leads to. Null fields leave the dialog, prompt or video list as
 * they are.
 */
data class RemoteCameraConnectResult(
    val coordinatorState: RemoteCameraCoordinatorState,
    val dialogState: RemoteCameraDialogState? = null,
    val promptState: RemoteCameraWifiConnectionPrompt? = null,
    val videoLoadRequest: RemoteCameraVideoLoadRequest? = null,
)
