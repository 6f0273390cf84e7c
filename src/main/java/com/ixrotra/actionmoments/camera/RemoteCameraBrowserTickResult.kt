package com.ixrotra.actionmoments.camera

/**
 * One discovery tick: the dialog to show and, when a recognised camera is connected, the video
 * listing to start.
 */
data class RemoteCameraBrowserTickResult(
    val coordinatorState: RemoteCameraCoordinatorState,
    val dialogState: RemoteCameraDialogState,
    val videoLoadRequest: RemoteCameraVideoLoadRequest? = null,
)
