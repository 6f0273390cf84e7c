package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

/**
 * One Wi-Fi scan as the camera dialog sees it: the network the phone is on, how many networks
 * and cameras are around, and the camera hotspots themselves (strongest first).
 */
data class CameraWifiScanSummary(
    val currentSsid: String?,
    val currentKind: CameraWifiKind?,
    val nearbyWifiCount: Int,
    /** Camera hotspots the app can connect to, i.e. DIRECT_SUPPORTED networks in [cameraNetworks]. */
    val nearbyCameraCount: Int,
    /** True when a camera hotspot nearby (or the current one) only supports its own app's export. */
    val hasUnsupportedCameraWifi: Boolean,
    val cameraNetworks: List<CameraWifiNetwork> = emptyList(),
)

/**
 * A camera hotspot from the scan; one per SSID, the strongest access point kept.
 */
data class CameraWifiNetwork(
    val ssid: String,
    val bssid: String?,
    val kind: CameraWifiKind,
    val isSecureNetwork: Boolean,
    val level: Int,
)

/**
 * Builds the summary from raw scan results. [classify] names the kind of an SSID (the session
 * passes SupportedCameraWifiDetector.classifySsid with the known camera SSIDs); null means an
 * ordinary network.
 */
fun buildCameraWifiScanSummary(
    currentSsid: String?,
    scanResults: List<ScanResult>,
    classify: (String) -> CameraWifiKind?
): CameraWifiScanSummary {
    // Hidden networks have no SSID and are left out; one entry per SSID, the strongest signal.
    @Suppress("DEPRECATION")
    val strongestBySsid = scanResults
        .filter { !it.SSID.isNullOrBlank() }
        .groupBy { it.SSID }
        .mapValues { (_, results) -> results.maxBy { it.level } }
    val cameraNetworks = strongestBySsid.values
        .mapNotNull { result ->
            @Suppress("DEPRECATION")
            val ssid = result.SSID
            val kind = classify(ssid) ?: return@mapNotNull null
            CameraWifiNetwork(
                ssid = ssid,
                bssid = result.BSSID,
                kind = kind,
                isSecureNetwork = isSecureCapabilities(result.capabilities),
                level = result.level
            )
        }
        .sortedByDescending { it.level }
    val currentKind = currentSsid?.let(classify)
    return CameraWifiScanSummary(
        currentSsid = currentSsid,
        currentKind = currentKind,
        nearbyWifiCount = strongestBySsid.size,
        nearbyCameraCount = cameraNetworks.count { it.kind == CameraWifiKind.DIRECT_SUPPORTED },
        hasUnsupportedCameraWifi = currentKind == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY ||
            cameraNetworks.any { it.kind == CameraWifiKind.UNSUPPORTED_EXPORT_ONLY },
        cameraNetworks = cameraNetworks
    )
}

/**
 * Reads the last scan results of the system and summarises them. Without the location / nearby
 * Wi-Fi permission the system refuses the results, and the summary lists no networks.
 */
fun readCameraWifiScanSummary(
    context: Context,
    currentSsid: String?,
    classify: (String) -> CameraWifiKind?
): CameraWifiScanSummary {
    val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
    val results = try {
        wifiManager?.scanResults.orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    }
    return buildCameraWifiScanSummary(currentSsid, results, classify)
}

/** WEP, WPA, WPA2/3 (PSK, SAE) and enterprise networks all ask for a secret. */
private fun isSecureCapabilities(capabilities: String?): Boolean {
    val caps = capabilities.orEmpty()
    return listOf("WEP", "WPA", "PSK", "SAE", "EAP").any { caps.contains(it, ignoreCase = true) }
}
