package com.ixrotra.actionmoments.camera

import android.content.Context

/**
 * The Wi-Fi passwords that joined a camera's hotspot, one per SSID (compared ignoring case), kept
 * in the app's SharedPreferences so the next join needs no typing.
 */
class CameraWifiCredentialStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun passwordFor(ssid: String): String? = prefs.getString(key(ssid), null)

    fun savePassword(ssid: String, password: String) {
        prefs.edit().putString(key(ssid), password).apply()
    }

    /** Drops a saved password that no longer works, so the user is asked again. */
    fun forgetPassword(ssid: String) {
        prefs.edit().remove(key(ssid)).apply()
    }

    /**
     * The factory password of a camera's hotspot, tried when none is saved: Insta360 cameras ship
     * with 88888888. GoPro passwords differ per camera and are read over BLE instead.
     */
    fun defaultPasswordFor(ssid: String): String? =
        if (SupportedCameraWifiDetector.isInsta360Ssid(ssid)) INSTA360_DEFAULT_PASSWORD else null

    private fun key(ssid: String): String = KEY_PREFIX + SupportedCameraWifiDetector.ssidKey(ssid)

    private companion object {
        const val PREFS_NAME = "camera_wifi_credentials"
        const val KEY_PREFIX = "pwd:"
        const val INSTA360_DEFAULT_PASSWORD = "88888888"
    }
}
