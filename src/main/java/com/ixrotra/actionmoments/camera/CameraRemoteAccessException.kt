package com.ixrotra.actionmoments.camera

/**
 * A camera request failure whose [message] is the localized text shown to the user.
 * [cameraDisplayName] is null when the failing camera is not known.
 */
class CameraRemoteAccessException(
    val reason: CameraRemoteFailureReason,
    val cameraDisplayName: String? = null,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
