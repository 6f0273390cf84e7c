package com.ixrotra.actionmoments.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import com.ixrotra.actionmoments.camera.GoProBleWifiProvisioner
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a GoPro's Bluetooth LE side (the Open GoPro GATT interface), on Robolectric's
 * Bluetooth shadows: the device at [address] named [name] offers the control service (command
 * request / command response with its notification descriptor) and the Wi-Fi access point service
 * (SSID and password characteristics). Writing the "AP control: on" command answers on the
 * response characteristic with [apStartStatus] (0 = success) and, on success, fills the SSID and
 * password characteristics with [ssid] and [password]. [connections] counts GATT connections.
 */
class GoProBleCameraStub(
    val address: String,
    val name: String,
    val ssid: String,
    val password: String,
    private val apStartStatus: Byte = 0,
) {
    var connections = 0
        private set

    /** Turns Bluetooth on and makes the device answer GATT connections. */
    fun install(context: Context): BluetoothDevice {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
        return device
    }

    private fun attach(gatt: BluetoothGatt) {
        connections++
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val command = BluetoothGattCharacteristic(
            GoProBleWifiProvisioner.COMMAND_REQUEST_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val response = BluetoothGattCharacteristic(
            GoProBleWifiProvisioner.COMMAND_RESPONSE_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            0
        ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val control = BluetoothGattService(GoProBleWifiProvisioner.CONTROL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        control.addCharacteristic(command)
        control.addCharacteristic(response)
        val ssidCharacteristic = readable(GoProBleWifiProvisioner.AP_SSID_UUID)
        val passwordCharacteristic = readable(GoProBleWifiProvisioner.AP_PASSWORD_UUID)
        val wifi = BluetoothGattService(GoProBleWifiProvisioner.WIFI_AP_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        wifi.addCharacteristic(ssidCharacteristic)
        wifi.addCharacteristic(passwordCharacteristic)
        shadow.addDiscoverableService(control)
        shadow.addDiscoverableService(wifi)
        shadow.allowCharacteristicNotification(response)
        // The camera's side: every callback goes on to the app, and the AP command is answered.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(gatt, c, value, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, c, status)
                if (c.uuid == GoProBleWifiProvisioner.COMMAND_REQUEST_UUID &&
                    c.value.contentEquals(GoProBleWifiProvisioner.AP_ON_COMMAND)
                ) {
                    if (apStartStatus.toInt() == 0) {
                        @Suppress("DEPRECATION")
                        ssidCharacteristic.value = ssid.toByteArray()
                        @Suppress("DEPRECATION")
                        passwordCharacteristic.value = password.toByteArray()
                    }
                    app.onCharacteristicChanged(gatt, response, byteArrayOf(0x02, GoProBleWifiProvisioner.AP_CONTROL_COMMAND_ID, apStartStatus))
                }
            }
        })
        shadow.notifyConnection(address)
    }

    private fun readable(uuid: java.util.UUID) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)

    private companion object {
        val CCCD: java.util.UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
