package com.ixrotra.actionmoments.camera

import android.annotation.SuppressLint
import android.content.Context
import com.ixrotra.actionmoments.R
import java.util.UUID

/**
 * Wakes a GoPro's Wi-Fi access point over Bluetooth LE and reads its SSID and password, following
 * the Open GoPro BLE interface: the "AP control" command on the command characteristic, the
 * answer on the command response characteristic, then the SSID and password characteristics of
 * the Wi-Fi access point service.
 */
class GoProBleWifiProvisioner(context: Context) {
    private val appContext = context.applicationContext

    private fun text(id: Int): String = appContext.getString(id)

    /** GoPro cameras nearby (they advertise the control service). */
    suspend fun scanCameras(): List<RemoteCameraBleDevice> {
        val adapter = requireBleAdapter(
            appContext,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_missing_permission_gopro)
        )
        return scanBleCameras(
            adapter,
            CONTROL_SERVICE_UUID,
            GOPRO_NAME,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_gopro_scan_failed)
        )
    }

    /**
     * Turns on the access point of the GoPro at [address] and reads its Wi-Fi details. Throws
     * [RemoteCameraBleException] naming the step that failed.
     */
    @SuppressLint("MissingPermission")
    suspend fun startWifiAndReadAccess(address: String): RemoteCameraBleAccessResult {
        val adapter = requireBleAdapter(
            appContext,
            text(R.string.ble_error_no_bluetooth),
            text(R.string.ble_error_missing_permission_gopro)
        )
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_not_found))
        val disconnected = text(R.string.ble_error_gopro_disconnected)
        val link = BleGattLink(appContext)
        try {
            link.connect(device, text(R.string.ble_error_gopro_connect_failed))
            val gatt = link.discoverServices(text(R.string.ble_error_gopro_service_discovery_failed), disconnected)
            val controlService = gatt.getService(CONTROL_SERVICE_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_service_unavailable))
            val wifiService = gatt.getService(WIFI_AP_SERVICE_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_service_unavailable))
            val commandRequest = controlService.getCharacteristic(COMMAND_REQUEST_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_cmd_request_char_missing))
            val commandResponse = controlService.getCharacteristic(COMMAND_RESPONSE_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_cmd_response_char_missing))
            val ssidCharacteristic = wifiService.getCharacteristic(AP_SSID_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_ssid_char_missing))
            val passwordCharacteristic = wifiService.getCharacteristic(AP_PASSWORD_UUID)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_pwd_char_missing))

            // The answer to the command arrives as a notification, so subscribe first.
            link.enableNotifications(
                commandResponse,
                notifyFailedMessage = text(R.string.ble_error_gopro_notify_enable_failed),
                descriptorMissingMessage = text(R.string.ble_error_gopro_descriptor_missing),
                writeFailedMessage = text(R.string.ble_error_gopro_descriptor_write_failed),
                subscribeFailedMessage = text(R.string.ble_error_gopro_cmd_response_subscribe_failed),
                disconnectedMessage = disconnected
            )
            link.write(
                commandRequest,
                AP_ON_COMMAND,
                writeFailedMessage = text(R.string.ble_error_gopro_write_failed),
                notConfirmedMessage = text(R.string.ble_error_gopro_wifi_start_failed),
                disconnectedMessage = disconnected
            )
            val response = link.awaitNotification(COMMAND_RESPONSE_UUID, disconnected)
                ?: throw RemoteCameraBleException(text(R.string.ble_error_gopro_wifi_start_failed))
            // Response: [length, command id, status]; status 0 is success.
            if (response.size < 3 || response[1] != AP_CONTROL_COMMAND_ID) {
                throw RemoteCameraBleException(text(R.string.ble_error_gopro_wifi_start_failed))
            }
            if (response[2].toInt() != 0) {
                throw RemoteCameraBleException(text(R.string.ble_error_gopro_wifi_start_status))
            }

            val ssid = link.read(
                ssidCharacteristic,
                startFailedMessage = text(R.string.ble_error_gopro_read_failed),
                readFailedMessage = text(R.string.ble_error_gopro_ssid_read_failed),
                disconnectedMessage = disconnected
            ).toString(Charsets.UTF_8).trim()
            val password = link.read(
                passwordCharacteristic,
                startFailedMessage = text(R.string.ble_error_gopro_read_failed),
                readFailedMessage = text(R.string.ble_error_gopro_pwd_read_failed),
                disconnectedMessage = disconnected
            ).toString(Charsets.UTF_8).trim()
            if (ssid.isEmpty() || password.isEmpty()) {
                throw RemoteCameraBleException(text(R.string.ble_error_gopro_incomplete_wifi))
            }
            val cameraName = device.name?.takeIf { it.isNotBlank() } ?: GOPRO_NAME
            return RemoteCameraBleAccessResult(cameraName = cameraName, ssid = ssid, password = password)
        } finally {
            link.close()
        }
    }

    companion object {
        const val GOPRO_NAME = "GoPro"

        /** Control and query service; GoPro cameras advertise it. */
        val CONTROL_SERVICE_UUID: UUID = UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb")
        val COMMAND_REQUEST_UUID: UUID = UUID.fromString("b5f90072-aa8d-11e3-9046-0002a5d5c51b")
        val COMMAND_RESPONSE_UUID: UUID = UUID.fromString("b5f90073-aa8d-11e3-9046-0002a5d5c51b")

        /** Wi-Fi access point service with the SSID and password characteristics. */
        val WIFI_AP_SERVICE_UUID: UUID = UUID.fromString("b5f90001-aa8d-11e3-9046-0002a5d5c51b")
        val AP_SSID_UUID: UUID = UUID.fromString("b5f90002-aa8d-11e3-9046-0002a5d5c51b")
        val AP_PASSWORD_UUID: UUID = UUID.fromString("b5f90003-aa8d-11e3-9046-0002a5d5c51b")

        const val AP_CONTROL_COMMAND_ID: Byte = 0x17

        /** "AP control: on" — length 3, command 0x17, one parameter of length 1, value 1. */
        val AP_ON_COMMAND = byteArrayOf(0x03, AP_CONTROL_COMMAND_ID, 0x01, 0x01)
    }
}
