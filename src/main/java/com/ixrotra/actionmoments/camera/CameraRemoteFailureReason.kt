package com.ixrotra.actionmoments.camera

/**
 * Why a camera request failed. Only CONNECTION_REQUIRED sends the dialog back to the
 * disconnected state.
 */
enum class CameraRemoteFailureReason {
    CONNECTION_REQUIRED,
    MEDIA_LIST_EMPTY,
    DOWNLOAD_FAILED,
}
