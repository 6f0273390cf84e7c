package com.ixrotra.actionmoments.camera

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.ixrotra.actionmoments.R

/**
 * Where the password of a join attempt came from; it picks the message shown when the join fails.
 */
enum class CameraWifiPasswordSource {
    /** Typed into the password prompt. */
    TYPED,

    /** Saved by [CameraWifiCredentialStore] after an earlier join. */
    SAVED,

    /** The camera's factory password. */
    DEFAULT,

    /** Read from the camera over BLE. */
    BLE,

    /** An open hotspot: no password. */
    NONE,
}

/**
 * The outcome of a join: the video listing to start once joined, or the password prompt to show
 * (again) with the reason in its errorMessage.
 */
data class CameraWifiJoinResult(
    val videoLoadRequest: RemoteCameraVideoLoadRequest? = null,
    val promptState: RemoteCameraWifiConnectionPrompt? = null,
)

/**
 * The password to try for a prompt without asking: the one read over BLE, else the saved one,
 * else the camera's factory password, else none for an open hotspot. Null when the user has to
 * type it.
 */
fun resolveRememberedCameraWifiPassword(
    prompt: RemoteCameraWifiConnectionPrompt,
    credentialStore: CameraWifiCredentialStore
): Pair<String, CameraWifiPasswordSource>? {
    prompt.initialPassword?.takeIf { it.isNotEmpty() }?.let { return it to CameraWifiPasswordSource.BLE }
    val ssid = prompt.initialSsid ?: return null
    credentialStore.passwordFor(ssid)?.let { return it to CameraWifiPasswordSource.SAVED }
    credentialStore.defaultPasswordFor(ssid)?.let { return it to CameraWifiPasswordSource.DEFAULT }
    return if (prompt.isSecureNetwork) null else "" to CameraWifiPasswordSource.NONE
}

/**
 * Joins the prompt's network with [password]. A secure network with an empty password joins
 * nothing and asks for one. A working password is saved and the camera's videos are listed next;
 * a saved one that failed is forgotten, and the prompt comes back asking to type it.
 */
suspend fun joinCameraWifi(
    context: Context,
    connector: CameraWifiAutoConnector,
    credentialStore: CameraWifiCredentialStore,
    prompt: RemoteCameraWifiConnectionPrompt,
    password: String,
    source: CameraWifiPasswordSource
): CameraWifiJoinResult {
    val ssid = prompt.initialSsid
        ?: return CameraWifiJoinResult(
            promptState = prompt.copy(
                errorMessage = context.getString(R.string.camera_session_connect_failed),
                isConnecting = false
            )
        )
    if (prompt.isSecureNetwork && password.isEmpty()) {
        return CameraWifiJoinResult(
            promptState = prompt.copy(
                passwordDraft = "",
                errorMessage = context.getString(R.string.camera_session_pwd_required),
                isConnecting = false
            )
        )
    }
    if (connector.connect(ssid, password.takeIf { it.isNotEmpty() }, prompt.bssid)) {
        if (password.isNotEmpty()) credentialStore.savePassword(ssid, password)
        return CameraWifiJoinResult(videoLoadRequest = RemoteCameraVideoLoadRequest(ssid, prompt.cameraName))
    }
    if (source == CameraWifiPasswordSource.SAVED) credentialStore.forgetPassword(ssid)
    val message = when (source) {
        CameraWifiPasswordSource.TYPED -> R.string.camera_session_pwd_failed
        CameraWifiPasswordSource.SAVED -> R.string.camera_session_pwd_saved_failed
        CameraWifiPasswordSource.DEFAULT -> R.string.camera_session_pwd_default_failed
        CameraWifiPasswordSource.BLE -> R.string.camera_session_pwd_ble_failed
        CameraWifiPasswordSource.NONE -> R.string.camera_session_connect_failed
    }
    return CameraWifiJoinResult(
        promptState = prompt.copy(
            // A password that did not come from the user is not shown back.
            passwordDraft = if (source == CameraWifiPasswordSource.TYPED) password else "",
            // Only a failed open hotspot keeps asking for no password.
            isSecureNetwork = prompt.isSecureNetwork || source != CameraWifiPasswordSource.NONE,
            errorMessage = context.getString(message),
            isConnecting = false
        )
    )
}

/**
 * Opens the system's Wi-Fi picker: the Wi-Fi panel over the app on Android 10+, else the Wi-Fi
 * settings screen, else the general wireless settings. Returns false when none could open.
 */
fun openSystemWifiSettings(context: Context): Boolean {
    val actions = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Settings.Panel.ACTION_WIFI)
        add(Settings.ACTION_WIFI_SETTINGS)
        add(Settings.ACTION_WIRELESS_SETTINGS)
    }
    for (action in actions) {
        val intent = Intent(action)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // Try the next destination.
        }
    }
    return false
}
