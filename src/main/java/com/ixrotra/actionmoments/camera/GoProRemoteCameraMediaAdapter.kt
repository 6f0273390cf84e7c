/*
 * Wraps the GoPro remote service in the shared remote-camera interface, forwarding every call to
 * it unchanged except connection matching, which accepts a pending GoPro SSID, any SSID the
 * detector recognises as GoPro, or a known camera name.
 */
package com.ixrotra.actionmoments.camera

class GoProRemoteCameraMediaAdapter(
    private val service: GoProCameraRemoteService
) : RemoteCameraMediaAdapter {
    override val cameraDisplayName: String = service.cameraDisplayName

    override fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?
    ): Boolean {
        // A null currentSsid never equals a pending SSID, and both name comparisons ignore case.
        return (pendingGoProWifiSsid != null && pendingGoProWifiSsid.equals(currentSsid, ignoreCase = true)) ||
            SupportedCameraWifiDetector.isGoProSsid(currentSsid) ||
            (knownCameraDisplayName != null && knownCameraDisplayName.contains(cameraDisplayName, ignoreCase = true))
    }

    override suspend fun listVideos(): List<CameraVideoItem> = service.listVideos()

    override suspend fun sendHeartbeat() {
        service.sendHeartbeat()
    }

    override suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem = service.enrichVideoMetadata(item)

    override suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ): AnalysisCacheResult = service.prepareVideoForAnalysis(item, onProgress)
}
