/*
 * Defines the contract for one camera backend: listing, heartbeat, metadata enrichment and
 * download for analysis. It also defines matchesConnection, which the router asks in list order to
 * pick the backend for a connection.
 */
package com.ixrotra.actionmoments.camera

interface RemoteCameraMediaAdapter {
    val cameraDisplayName: String

    suspend fun listVideos(): List<CameraVideoItem>

    fun matchesConnection(
        currentSsid: String?,
        pendingGoProWifiSsid: String?,
        knownCameraDisplayName: String?
    ): Boolean

    suspend fun sendHeartbeat()

    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem

    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ): AnalysisCacheResult
}
