package com.ixrotra.actionmoments.camera

import android.annotation.SuppressLint
import android.content.Context
import com.ixrotra.actionmoments.R
import java.util.UUID

/**
 * Checks over Bluetooth LE that an Insta360 is there and awake. Its hotspot is named after the
 * camera (the advertised name plus ".OSC"), so the name is what the probe reports as the Wi-Fi
 * name; the password is the camera's (its factory one unless changed).
 */
class Insta360BleWifiProbe(context: Context) {
    private val appContext = context.applicationContext

    private fun text(id: Int): String = appContext.getString(id)

    /** Insta360 cameras nearby (they advertise the camera service). */
    suspend fun scanCameras(): List<RemoteCameraBleDevice> {
        val adapter = requireBleAdapter(
            appContext,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_missing_permission_insta360)
        )
        return scanBleCameras(
            adapter,
            CAMERA_SERVICE_UUID,
            INSTA360_NAME,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_insta360_scan_failed)
        )
    }

    /**
     * Connects to the Insta360 at [address], checks its camera service and returns its name as
     * the Wi-Fi name. Throws [RemoteCameraBleException] naming the step that failed.
     */
    @SuppressLint("MissingPermission")
    suspend fun probe(address: String): RemoteCameraBleAccessResult {
        val adapter = requireBleAdapter(
            appContext,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_missing_permission_insta360)
        )
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            ?: throw RemoteCameraBleException(text(R.string.ble_error_insta360_not_found))
        val link = BleGattLink(appContext)
        try {
            link.connect(device, text(R.string.ble_error_insta360_connect_failed))
            val gatt = link.discoverServices(
                text(R.string.ble_error_insta360_service_discovery_failed),
                text(R.string.ble_error_insta360_disconnected)
            )
            gatt.getService(CAMERA_SERVICE_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_insta360_service_unavailable))
            val name = device.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: return RemoteCameraBleAccessResult(
                    cameraName = INSTA360_NAME,
                    ssid = null,
                    missingWifiMessage = text(R.string.ble_no_wifi_name)
                )
            return RemoteCameraBleAccessResult(cameraName = name, ssid = name)
        } finally {
            link.close()
        }
    }

    companion object {
        const val INSTA360_NAME = "Insta360"

        /** The BLE service Insta360 cameras offer to their phone app. */
        val CAMERA_SERVICE_UUID: UUID = UUID.fromString("0000be80-0000-1000-8000-00805f9b34fb")
    }
}
