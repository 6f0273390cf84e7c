package com.ixrotra.actionmoments.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tells from Wi-Fi SSIDs which camera the phone is on or near. GoPro hotspots are named
 * "GP" + digits (or "GoPro…"/"HERO…"), Insta360 hotspots end in ".OSC".
 */
object SupportedCameraWifiDetector {
    private const val UNKNOWN_SSID = "<unknown ssid>"
    private const val SCAN_WAIT_TIMEOUT_MS = 6_000L

    private val goProSsid = Regex("^(GP\\d{6,}|GoPro.*|HERO\\d*.*)$", RegexOption.IGNORE_CASE)
    private val insta360Ssid = Regex("^(.*\\.OSC|Insta360.*)$", RegexOption.IGNORE_CASE)

    // Hotspots of cameras whose videos are reachable only through their own app (DJI Osmo Action).
    private val exportOnlySsid = Regex("^(OsmoAction.*|OA\\d?-.*)$", RegexOption.IGNORE_CASE)

    /**
     * The SSID of the Wi-Fi network the phone is on, without quotes; null when unknown.
     */
    fun currentConnectedSsid(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        @Suppress("DEPRECATION")
        val raw = runCatching { wifiManager.connectionInfo?.ssid }.getOrNull()
        return normalizeSsid(raw)
    }

    fun normalizeSsid(raw: String?): String? =
        raw?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != UNKNOWN_SSID }

    fun isGoProSsid(ssid: String?): Boolean = ssid != null && goProSsid.matches(ssid.trim())

    fun isInsta360Ssid(ssid: String?): Boolean = ssid != null && insta360Ssid.matches(ssid.trim())

    /**
     * The brand name of the camera an SSID belongs to, or null for any other network.
     */
    fun cameraDisplayName(ssid: String?): String? = when {
        isGoProSsid(ssid) -> "GoPro"
        isInsta360Ssid(ssid) -> "Insta360"
        else -> null
    }

    /**
     * DIRECT_SUPPORTED for a camera whose videos this app can list (by name, or an SSID that served
     * a list before), UNSUPPORTED_EXPORT_ONLY for a camera that cannot, null for other networks.
     */
    fun classifySsid(ssid: String?, knownCameraSsids: Set<String> = emptySet()): CameraWifiKind? {
        val name = ssid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val known = knownCameraSsids.any { it.equals(name, ignoreCase = true) }
        return when {
            known || isGoProSsid(name) || isInsta360Ssid(name) -> CameraWifiKind.DIRECT_SUPPORTED
            exportOnlySsid.matches(name) -> CameraWifiKind.UNSUPPORTED_EXPORT_ONLY
            else -> null
        }
    }

    /**
     * Starts a Wi-Fi scan and waits for its results broadcast. Returns false when the scan could
     * not start or no fresh results arrived within the timeout.
     */
    suspend fun awaitScanResultsUpdate(context: Context): Boolean {
        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        val updated = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updated.complete(intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
            }
        }
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        return try {
            @Suppress("DEPRECATION")
            val started = runCatching { wifiManager.startScan() }.getOrDefault(false)
            started && (withTimeoutOrNull(SCAN_WAIT_TIMEOUT_MS) { updated.await() } ?: false)
        } finally {
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    internal fun ssidKey(ssid: String): String = ssid.trim().lowercase(Locale.US)
}
