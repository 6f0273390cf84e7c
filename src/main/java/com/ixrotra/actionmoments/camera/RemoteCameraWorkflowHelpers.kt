/*
 * Builds the RemoteCameraDialogState snapshots and localized messages that drive the remote camera
 * dialog through its loading, scanning, connectable, loaded, error and finished phases. It also
 * builds the data needed to launch analysis of a chosen video. Each builder creates a new state
 * instead of copying an earlier one, so any field a builder leaves unset falls back to the data
 * class default. buildRemoteCameraVideoLoadState sends a video fetch Result to the loaded,
 * unsupported-Wi-Fi or error builder. The state-based analysis launch resolves the selected id to
 * a video before delegating to the item-based overload.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.Uri
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.AnalysisDepth

internal fun remoteCameraLoadingMessage(context: Context): String {
    return context.getString(R.string.camera_loading_message)
}

private fun remoteCameraFallbackMessage(context: Context): String {
    return context.getString(R.string.camera_fallback_message)
}

internal fun buildRemoteCameraScanMessage(context: Context, nearbyCameraCount: Int): String {
    // Any positive count picks the counted text, so 2 cameras gives the counted string; zero or a
    // negative count falls back to the plain scanning text.
    return if (nearbyCameraCount > 0) {
        context.getString(
            R.string.camera_scanning_with_count,
            nearbyCameraCount
        )
    } else {
        context.getString(R.string.camera_scanning)
    }
}

/**
 * connectionState and cameraDisplayName default to DISCONNECTED and no name, so a caller
 * reconnecting to a known camera must pass both explicitly.
 */
internal fun buildRemoteCameraLoadingState(
    message: String,
    connectionState: RemoteCameraConnectionState = RemoteCameraConnectionState.DISCONNECTED,
    cameraDisplayName: String? = null,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        loading = true,
        connectionState = connectionState,
        cameraDisplayName = cameraDisplayName,
        message = message
    )
}

internal fun buildRemoteCameraLoadedState(
    videos: List<CameraVideoItem>,
    cameraDisplayName: String,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        videos = videos,
        connectionState = RemoteCameraConnectionState.CONNECTED,
        cameraDisplayName = cameraDisplayName
    )
}

internal fun buildRemoteCameraVideoLoadState(
    context: Context,
    result: Result<List<CameraVideoItem>>,
    cameraDisplayName: String,
    hasUnsupportedCameraWifi: Boolean = false,
    currentKind: CameraWifiKind? = null,
): RemoteCameraDialogState {
    // Success is decided by a null exception alone, so a successful but empty list still yields a
    // loaded state with no videos rather than an error.
    val error = result.exceptionOrNull()
    return when {
        error == null -> buildRemoteCameraLoadedState(
            videos = result.getOrDefault(emptyList()),
            cameraDisplayName = cameraDisplayName
        )

        // Both the flag and a CameraRemoteAccessException are needed; any other throwable goes to
        // the generic error state even when the flag is set. The name shown comes from the
        // exception, not from the cameraDisplayName argument.
        hasUnsupportedCameraWifi && error is CameraRemoteAccessException -> {
            buildRemoteCameraUnsupportedWifiState(
                context = context,
                currentKind = currentKind,
                cameraDisplayName = error.cameraDisplayName
            )
        }

        else -> buildRemoteCameraErrorState(context, error)
    }
}

internal fun buildRemoteCameraConnectableState(
    cameraDisplayName: String?,
    connectableCameras: List<RemoteCameraConnectOption>,
    nearbyWifiCount: Int,
    message: String = "",
): RemoteCameraDialogState {
    // The pending target is taken from the full list before truncation, and nearbyCameraCount
    // counts every candidate, so five candidates report a count of 5 even though the dialog offers
    // fewer. An empty list leaves both pending fields null.
    val primaryCamera = connectableCameras.firstOrNull()
    return RemoteCameraDialogState(
        visible = true,
        connectionState = RemoteCameraConnectionState.CONNECTABLE,
        cameraDisplayName = cameraDisplayName,
        pendingTargetName = primaryCamera?.ssid,
        pendingTargetBssid = primaryCamera?.bssid,
        // Only the first three candidates are offered in the dialog
        connectableCameras = connectableCameras.take(MAX_CONNECTABLE_CAMERAS),
        nearbyWifiCount = nearbyWifiCount,
        nearbyCameraCount = connectableCameras.size,
        showScanningIndicator = true,
        showConnectionChecklist = false,
        requiresConnection = true,
        message = message
    )
}

internal fun buildRemoteCameraDisconnectedState(
    message: String,
    nearbyWifiCount: Int = 0,
    nearbyCameraCount: Int = 0,
    showScanningIndicator: Boolean = false,
    showConnectionChecklist: Boolean = false,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        connectionState = RemoteCameraConnectionState.DISCONNECTED,
        nearbyWifiCount = nearbyWifiCount,
        nearbyCameraCount = nearbyCameraCount,
        showScanningIndicator = showScanningIndicator,
        showConnectionChecklist = showConnectionChecklist,
        requiresConnection = true,
        message = message
    )
}

internal fun buildRemoteCameraErrorState(
    context: Context,
    error: Throwable,
): RemoteCameraDialogState {
    val cameraError = (error as? CameraRemoteAccessException)
    // Only CONNECTION_REQUIRED marks the dialog as disconnected and needing a connection. Any
    // other reason, or a throwable that is not a camera exception, is shown as CONNECTED with a
    // message. That message falls back to the generic text when there is no camera exception or
    // its message is null.
    val requiresConnection = cameraError?.reason == CameraRemoteFailureReason.CONNECTION_REQUIRED
    return RemoteCameraDialogState(
        visible = true,
        message = cameraError?.message ?: remoteCameraFallbackMessage(context),
        connectionState = when {
            requiresConnection -> RemoteCameraConnectionState.DISCONNECTED
            else -> RemoteCameraConnectionState.CONNECTED
        },
        cameraDisplayName = cameraError?.cameraDisplayName,
        requiresConnection = requiresConnection
    )
}

internal fun buildRemoteCameraUnsupportedWifiState(
    context: Context,
    currentKind: CameraWifiKind?,
    cameraDisplayName: String?,
): RemoteCameraDialogState {
    return RemoteCameraDialogState(
        visible = true,
        message = context.getString(R.string.camera_no_direct_media),
        cameraDisplayName = if (currentKind == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY) null else cameraDisplayName,
        requiresConnection = false
    )
}

internal fun buildRemoteCameraFinishedState(): RemoteCameraDialogState {
    // Every field is reset to the data class defaults, discarding the videos, selection and
    // message of the previous state.
    return RemoteCameraDialogState()
}

internal fun buildRemoteCameraAnalysisLaunch(
    context: Context,
    state: RemoteCameraDialogState,
    analysisDepth: AnalysisDepth,
): RemoteCameraAnalysisLaunch? {
    // Returns null when nothing is selected or when the selected id no longer matches a loaded
    // video; if ids repeat, the first match wins.
    val selectedVideoId = state.selectedVideoId ?: return null
    val selectedItem = state.videos.firstOrNull { it.id == selectedVideoId } ?: return null
    return buildRemoteCameraAnalysisLaunch(context, selectedItem, analysisDepth)
}

internal fun buildRemoteCameraAnalysisLaunch(
    context: Context,
    selectedItem: CameraVideoItem,
    analysisDepth: AnalysisDepth,
): RemoteCameraAnalysisLaunch {
    // Any depth other than FAST gets the standard message.
    val toastMessage = if (analysisDepth == AnalysisDepth.FAST) {
        context.getString(R.string.camera_remote_analysis_fast)
    } else {
        context.getString(R.string.camera_remote_analysis_standard)
    }
    return RemoteCameraAnalysisLaunch(
        targetUri = Uri.parse(selectedItem.downloadUrl),
        toastMessage = toastMessage
    )
}
