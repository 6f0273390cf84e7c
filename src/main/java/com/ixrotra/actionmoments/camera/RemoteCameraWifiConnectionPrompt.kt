package com.ixrotra.actionmoments.camera

/**
 * The Wi-Fi join the user is asked to confirm, and what the password dialog shows for it.
 * [initialPassword] comes from BLE; [passwordDraft] is what the field holds now.
 */
data class RemoteCameraWifiConnectionPrompt(
    val cameraName: String,
    val initialSsid: String?,
    val ssidOptions: List<String>,
    val initialPassword: String? = null,
    val bssid: String? = null,
    /** False when no password needs to be typed (an open hotspot, or one read over BLE). */
    val isSecureNetwork: Boolean = true,
    val passwordDraft: String = initialPassword.orEmpty(),
    /** Why the last attempt failed; shown under the password field. */
    val errorMessage: String? = null,
    /** True while a join with this prompt is running. */
    val isConnecting: Boolean = false,
)
