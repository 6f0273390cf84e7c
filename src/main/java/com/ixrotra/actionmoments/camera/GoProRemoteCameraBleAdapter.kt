package com.ixrotra.actionmoments.camera

import android.content.Context
import com.ixrotra.actionmoments.R
import kotlinx.coroutines.CancellationException

/**
 * GoPro over BLE: wakes the camera's access point and reads its SSID and password.
 */
class GoProRemoteCameraBleAdapter(
    context: Context,
    private val provisioner: GoProBleWifiProvisioner
) : RemoteCameraBleAdapter {
    private val appContext = context.applicationContext

    override val connectMode: RemoteCameraConnectMode = RemoteCameraConnectMode.GOPRO_BLE_WAKE

    override suspend fun scanDevices(): List<RemoteCameraBleDevice> = try {
        provisioner.scanCameras()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Bluetooth off, not permitted or the scan failed: no GoPro is listed.
        emptyList()
    }

    override suspend fun fetchWifiAccess(address: String): RemoteCameraBleAccessResult = try {
        provisioner.startWifiAndReadAccess(address)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RemoteCameraBleAccessResult(
            cameraName = GoProBleWifiProvisioner.GOPRO_NAME,
            ssid = null,
            missingWifiMessage = (e as? RemoteCameraBleException)?.message
                ?: appContext.getString(R.string.ble_gopro_failed)
        )
    }

    override fun loadingMessage(cameraName: String): String =
        appContext.getString(R.string.ble_gopro_starting)
}
