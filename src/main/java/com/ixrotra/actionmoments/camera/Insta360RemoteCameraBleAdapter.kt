/*
 * Wraps an Insta360BleWifiProbe as a RemoteCameraBleAdapter and turns its failures into results: a
 * failed scan becomes an empty list, and a failed probe becomes a result without SSID that carries
 * a reason. Cancellation is rethrown in both places.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R
import kotlinx.coroutines.CancellationException

/**
 * Insta360 over BLE: probes the camera for the name of its hotspot.
 */
class Insta360RemoteCameraBleAdapter(
    context: Context,
    private val probe: Insta360BleWifiProbe
) : RemoteCameraBleAdapter {
    private val appContext = context.applicationContext

    override val connectMode: RemoteCameraConnectMode = RemoteCameraConnectMode.INSTA360_BLE_PROBE

    override suspend fun scanDevices(): List<RemoteCameraBleDevice> = try {
        probe.scanCameras()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Bluetooth off, not permitted or the scan failed: no Insta360 is listed.
        emptyList()
    }

    override suspend fun fetchWifiAccess(address: String): RemoteCameraBleAccessResult = try {
        probe.probe(address)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A RemoteCameraBleException already carries a user-facing reason, so its message is used.
        // Any other exception gets the generic Insta360 failure text.
        RemoteCameraBleAccessResult(
            cameraName = Insta360BleWifiProbe.INSTA360_NAME,
            ssid = null,
            missingWifiMessage = (e as? RemoteCameraBleException)?.message
                ?: appContext.getString(R.string.ble_insta360_failed)
        )
    }

    /**
     * Every camera gets the same text, because cameraName is not used.
     */
    override fun loadingMessage(cameraName: String): String =
        appContext.getString(R.string.ble_insta360_reading)
}
