/*
 * Wraps the Insta360 remote service in the shared remote-camera interface, forwarding every call
 * unchanged except connection matching, which ignores the pending GoPro SSID and relies on camera
 * names.
 */
package com.ixrotra.actionmoments.camera

class Insta360RemoteCameraMediaAdapter(
    private val service: Insta360CameraRemoteService
) : RemoteCameraMediaAdapter {
    override val cameraDisplayName: String = service.cameraDisplayName

    override fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?
    ): Boolean {
        // Matches when the known name contains this display name ignoring case, or the detector
        // maps the SSID to exactly this name.
        return (knownCameraDisplayName != null && knownCameraDisplayName.contains(cameraDisplayName, ignoreCase = true)) ||
            SupportedCameraWifiDetector.cameraDisplayName(currentSsid) == cameraDisplayName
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
