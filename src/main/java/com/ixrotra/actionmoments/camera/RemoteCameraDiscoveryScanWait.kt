package com.ixrotra.actionmoments.camera

/** 发现循环期间等待 Wi‑Fi 扫描结果更新。 */
suspend fun RemoteCameraSession.awaitDiscoveryScanResults(): Boolean =
    SupportedCameraWifiDetector.awaitScanResultsUpdate(activity)
