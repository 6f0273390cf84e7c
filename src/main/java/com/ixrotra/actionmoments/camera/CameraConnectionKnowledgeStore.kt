package com.ixrotra.actionmoments.camera

import android.content.Context
import org.json.JSONObject

/**
 * Remembers the Wi-Fi networks that served a camera's video list, so the same SSID is recognised
 * later even when its name follows no known pattern. Kept in SharedPreferences, one entry per SSID
 * (compared ignoring case).
 */
class CameraConnectionKnowledgeStore(context: Context) {
    data class KnownConnection(
        val ssid: String,
        val cameraDisplayName: String,
        val cameraAddress: String?,
        val lastConnectedAtMs: Long,
    )

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every SSID that has served a camera's list.
     */
    val knownDirectSsids: Set<String>
        get() = prefs.all.keys
            .filter { it.startsWith(KEY_PREFIX) }
            .mapNotNull { key -> read(key)?.ssid }
            .toSet()

    fun findBySsid(ssid: String?): KnownConnection? {
        val name = ssid?.takeIf { it.isNotBlank() } ?: return null
        return read(KEY_PREFIX + SupportedCameraWifiDetector.ssidKey(name))
    }

    fun recordSuccessfulConnection(ssid: String, cameraDisplayName: String, cameraAddress: String?) {
        val json = JSONObject()
            .put("ssid", ssid)
            .put("name", cameraDisplayName)
            .put("address", cameraAddress.orEmpty())
            .put("at", System.currentTimeMillis())
        prefs.edit().putString(KEY_PREFIX + SupportedCameraWifiDetector.ssidKey(ssid), json.toString()).apply()
    }

    private fun read(key: String): KnownConnection? {
        val raw = prefs.getString(key, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            KnownConnection(
                ssid = json.getString("ssid"),
                cameraDisplayName = json.getString("name"),
                cameraAddress = json.optString("address").takeIf { it.isNotEmpty() },
                lastConnectedAtMs = json.optLong("at")
            )
        }.getOrNull()
    }

    private companion object {
        const val PREFS_NAME = "camera_connection_knowledge"
        const val KEY_PREFIX = "ssid:"
    }
}
