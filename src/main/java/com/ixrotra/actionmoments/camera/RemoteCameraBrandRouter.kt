/*
 * Picks a camera media adapter for the current Wi-Fi connection and forwards listing, heartbeat,
 * metadata and download calls to it. Each forwarding call resolves the adapter afresh. It takes
 * the first adapter, in list order, whose matchesConnection accepts the SSID, the pending GoPro
 * SSID and the display name stored for that SSID. If none accepts, it takes the adapter whose name
 * contains Insta360. The naming and recognition helpers combine the knowledge store, the SSID
 * detector and the pending GoPro SSID.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R

/**
 * 按当前连接分发到 GoPro / Insta360 适配器；[adapters] 顺序用于 [matchesConnection] 匹配。
 */
class RemoteCameraBrandRouter(
    context: Context,
    private val cameraKnowledgeStore: CameraConnectionKnowledgeStore,
    private val adapters: List<RemoteCameraMediaAdapter>
) {
    private val appContext = context.applicationContext

    fun cameraLabel(cameraDisplayName: String?, fallbackSsid: String? = null): String {
        // Falls back from the given name to a name derived from the SSID, then to the raw SSID,
        // then to a localized generic label.
        return cameraDisplayName
            ?: SupportedCameraWifiDetector.cameraDisplayName(fallbackSsid)
            ?: fallbackSsid
            ?: appContext.getString(R.string.camera_brand_fallback_label)
    }

    fun isGoProConnectionSsid(currentSsid: String?, pendingGoProWifiSsid: String?): Boolean {
        // Only the first adapter whose name contains GoPro is consulted, and the result is false
        // when no such adapter exists.
        val goPro = adapters.firstOrNull { it.cameraDisplayName.contains("GoPro", ignoreCase = true) }
        val knownName = cameraKnowledgeStore.findBySsid(currentSsid)?.cameraDisplayName
        return goPro != null && goPro.matchesConnection(currentSsid, pendingGoProWifiSsid, knownName)
    }

    private fun resolveAdapter(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): RemoteCameraMediaAdapter {
        val knownName = cameraKnowledgeStore.findBySsid(currentSsid)?.cameraDisplayName
        return adapters.firstOrNull {
            it.matchesConnection(currentSsid, pendingGoProWifiSsid, knownName)
        } ?: adapters.first { it.cameraDisplayName.contains("Insta360", ignoreCase = true) }
    }

    suspend fun listVideos(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): List<CameraVideoItem> = resolveAdapter(currentSsid, pendingGoProWifiSsid).listVideos()

    suspend fun sendHeartbeat(currentSsid: String?, pendingGoProWifiSsid: String?) {
        resolveAdapter(currentSsid, pendingGoProWifiSsid).sendHeartbeat()
    }

    suspend fun enrichVideoMetadata(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        item: CameraVideoItem
    ): CameraVideoItem = resolveAdapter(currentSsid, pendingGoProWifiSsid).enrichVideoMetadata(item)

    suspend fun prepareVideoForAnalysis(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ): AnalysisCacheResult = resolveAdapter(currentSsid, pendingGoProWifiSsid)
        .prepareVideoForAnalysis(item, onProgress)

    fun remoteCameraServiceDisplayName(currentSsid: String?, pendingGoProWifiSsid: String?): String {
        return resolveAdapter(currentSsid, pendingGoProWifiSsid).cameraDisplayName
    }

    fun resolveConnectedCameraName(
        currentSsid: String?,
        pendingGoProWifiSsid: String?
    ): String? {
        val knownConnection = cameraKnowledgeStore.findBySsid(currentSsid)
        // The match ignores case, and a null pending SSID yields false.
        val isGoProConnection = pendingGoProWifiSsid?.equals(currentSsid, ignoreCase = true) == true
        return knownConnection?.cameraDisplayName
            ?: when {
                isGoProConnection -> "GoPro"
                else -> SupportedCameraWifiDetector.cameraDisplayName(currentSsid)
                    ?: currentSsid
                    ?: remoteCameraServiceDisplayName(currentSsid, pendingGoProWifiSsid)
            }
    }

    fun isRecognizedConnectedCamera(currentSsid: String?, pendingGoProWifiSsid: String?): Boolean {
        if (currentSsid == null) return false
        // The camera counts as recognized if its SSID is the pending GoPro SSID, is stored in the
        // knowledge store, or classifies as DIRECT_SUPPORTED against the known direct SSIDs.
        return pendingGoProWifiSsid?.equals(currentSsid, ignoreCase = true) == true ||
            cameraKnowledgeStore.findBySsid(currentSsid) != null ||
            SupportedCameraWifiDetector.classifySsid(
                currentSsid,
                knownCameraSsids = cameraKnowledgeStore.knownDirectSsids
            ) == CameraWifiKind.DIRECT_SUPPORTED
    }
}
