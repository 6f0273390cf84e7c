/*
 * Reaches cameras over Bluetooth LE. requireBleAdapter checks permissions and the adapter,
 * scanBleCameras listens for a fixed window for devices advertising a service, and BleGattLink
 * drives one GATT connection. BleGattLink queues every BluetoothGattCallback as a BleGattEvent on
 * an unbounded channel. Each step starts one GATT operation, then reads events until the one it
 * expects arrives, a disconnect shows up or BLE_STEP_TIMEOUT_MS runs out. Steps need this order:
 * connect first, then discoverServices, then notifications, writes and reads on characteristics
 * from that discovery. close then releases the connection and the channel. Every failure is a
 * RemoteCameraBleException with the message the caller passed for that step.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A BLE step that failed; [message] is the user-facing reason (a ble_error_* string).
 */
class RemoteCameraBleException(message: String) : Exception(message)

/** How long one BLE scan for cameras listens. */
private const val BLE_SCAN_WINDOW_MS = 2_000L

/** How long one GATT step (connect, discovery, read, write, response) may take. */
internal const val BLE_STEP_TIMEOUT_MS = 10_000L

/** Client characteristic configuration descriptor, which switches notifications on. */
internal val BLE_CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * The Bluetooth adapter, once Bluetooth is on and the app may scan and connect; otherwise throws
 * with [noBluetoothMessage] or [missingPermissionMessage].
 */
internal fun requireBleAdapter(
    context: Context,
    noBluetoothMessage: String,
    missingPermissionMessage: String
): BluetoothAdapter {
    // From Android 12 (S), BLE scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
    // Earlier versions need fine location for scan results instead.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Permissions are checked before the adapter, so a missing permission is reported even when
    // Bluetooth is also off.
    if (permissions.any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }) {
        throw RemoteCameraBleException(missingPermissionMessage)
    }
    // A device without Bluetooth has no adapter; that case is reported with the same message as
    // Bluetooth being off.
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    if (adapter == null || !adapter.isEnabled) throw RemoteCameraBleException(noBluetoothMessage)
    return adapter
}

/**
 * Listens for [BLE_SCAN_WINDOW_MS] for devices advertising [serviceUuid] and returns each once,
 * named by its advertisement (or [fallbackName]).
 */
@SuppressLint("MissingPermission")
internal suspend fun scanBleCameras(
    adapter: BluetoothAdapter,
    serviceUuid: UUID,
    fallbackName: String,
    noBluetoothMessage: String,
    scanFailedMessage: String
): List<RemoteCameraBleDevice> {
    // The platform returns no LE scanner while Bluetooth is off, for example if it was switched
    // off after requireBleAdapter.
    val scanner = adapter.bluetoothLeScanner ?: throw RemoteCameraBleException(noBluetoothMessage)
    // Keyed by address, so repeated advertisements from one camera give one entry, kept in
    // first-seen order. It is guarded by synchronized because scan callbacks may run on a
    // different thread from the coroutine that reads the map.
    val found = LinkedHashMap<String, RemoteCameraBleDevice>()
    // Set from the scan callback and read only after the window, so it needs to be visible across
    // threads.
    val failed = AtomicBoolean(false)
    val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            // The advertised name wins, then the device's cached name, then fallbackName, and a
            // blank name counts as missing. For example, an empty scan-record name and a null
            // device name give fallbackName.
            val name = result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                ?: result.device.name?.takeIf { it.isNotBlank() }
                ?: fallbackName
            // putIfAbsent keeps the first name seen for an address; a later advertisement with
            // another name does not replace it.
            synchronized(found) { found.putIfAbsent(address, RemoteCameraBleDevice(address, name)) }
        }

        // The error code is dropped. Any scan failure makes the whole call throw scanFailedMessage
        // after the window, even if devices were already found.
        override fun onScanFailed(errorCode: Int) {
            failed.set(true)
        }
    }
    // The filter means onScanResult only sees devices advertising serviceUuid.
    val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build())
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    scanner.startScan(filters, settings, callback)
    // stopScan sits in finally so the scan also stops when the delay is cancelled. Any exception
    // from stopScan, such as Bluetooth having gone off, is ignored so that it does not hide the
    // cancellation or the result.
    try {
        delay(BLE_SCAN_WINDOW_MS)
    } finally {
        runCatching { scanner.stopScan(callback) }
    }
    // The failure is checked only after the scan has stopped, so a failed scan still releases its
    // callback.
    if (failed.get()) throw RemoteCameraBleException(scanFailedMessage)
    // The copy is taken under the lock, so a late callback cannot change the returned list.
    return synchronized(found) { found.values.toList() }
}

/** What the GATT callback reported, in order. */
internal sealed interface BleGattEvent {
    /**
     * Carries the raw status and new state. connect needs both to be a success, and await treats
     * any STATE_DISCONNECTED as a dropped link whatever its status.
     */
    data class ConnectionChanged(val status: Int, val newState: Int) : BleGattEvent
    data class ServicesDiscovered(val status: Int) : BleGattEvent
    data class CharacteristicRead(val uuid: UUID, val value: ByteArray, val status: Int) : BleGattEvent
    data class CharacteristicWritten(val uuid: UUID, val status: Int) : BleGattEvent
    data class CharacteristicChanged(val uuid: UUID, val value: ByteArray) : BleGattEvent
    data class DescriptorWritten(val uuid: UUID, val status: Int) : BleGattEvent
}

/**
 * One GATT connection, driven step by step: every callback is queued as a [BleGattEvent] and each
 * step waits for the event it expects. Callbacks may arrive on a binder thread or, as under a
 * test host, inside the call that caused them; the queue handles both.
 */
@SuppressLint("MissingPermission")
internal class BleGattLink(private val context: Context) {
    /**
     * UNLIMITED capacity means trySend from a callback never blocks the Bluetooth thread and never
     * fails for lack of space. Events wait here until a step reads them, and trySend only fails
     * once close has closed the channel.
     */
    private val events = Channel<BleGattEvent>(Channel.UNLIMITED)
    /**
     * Set by connect and cleared by close. While it is null, every step throws its own failure
     * message at once.
     */
    private var gatt: BluetoothGatt? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            events.trySend(BleGattEvent.ConnectionChanged(status, newState))
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            events.trySend(BleGattEvent.ServicesDiscovered(status))
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            events.trySend(BleGattEvent.CharacteristicRead(characteristic.uuid, value, status))
        }

        // Before Android 13 the platform calls these overloads and the value has to be taken from
        // the characteristic object. A null value becomes an empty array, so the event always
        // holds an array.
        @Deprecated("Called before Android 13")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            @Suppress("DEPRECATION")
            events.trySend(BleGattEvent.CharacteristicRead(characteristic.uuid, characteristic.value ?: ByteArray(0), status))
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            events.trySend(BleGattEvent.CharacteristicWritten(characteristic.uuid, status))
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            events.trySend(BleGattEvent.CharacteristicChanged(characteristic.uuid, value))
        }

        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            events.trySend(BleGattEvent.CharacteristicChanged(characteristic.uuid, characteristic.value ?: ByteArray(0)))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            events.trySend(BleGattEvent.DescriptorWritten(descriptor.uuid, status))
        }
    }

    /** Connects over LE; throws [failedMessage] unless the link is up within the step timeout. */
    suspend fun connect(device: BluetoothDevice, failedMessage: String) {
        // autoConnect false asks for one direct connection attempt. TRANSPORT_LE forces LE for
        // dual-mode devices. A null handle means the attempt could not be started.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw RemoteCameraBleException(failedMessage)
        // Only the first ConnectionChanged decides the outcome, and any other event before it is
        // discarded. For example, status GATT_SUCCESS with newState STATE_DISCONNECTED gives
        // false.
        val connected = withTimeoutOrNull(BLE_STEP_TIMEOUT_MS) {
            for (event in events) {
                if (event is BleGattEvent.ConnectionChanged) {
                    return@withTimeoutOrNull event.status == BluetoothGatt.GATT_SUCCESS &&
                        event.newState == BluetoothProfile.STATE_CONNECTED
                }
            }
            // Reached only when the channel is closed while waiting.
            false
        }
        // A timeout (null) fails like a refused connection. The gatt handle stays assigned when
        // this throws, so close is still needed to release it.
        if (connected != true) throw RemoteCameraBleException(failedMessage)
    }

    /** Discovers the services and returns the connection to look them up on. */
    suspend fun discoverServices(failedMessage: String, disconnectedMessage: String): BluetoothGatt {
        val link = gatt ?: throw RemoteCameraBleException(failedMessage)
        // False means the request was not started and no callback will follow, so it fails at once
        // instead of waiting out the timeout.
        if (!link.discoverServices()) throw RemoteCameraBleException(failedMessage)
        val event = await<BleGattEvent.ServicesDiscovered>(disconnectedMessage) { true }
        // A timeout gives a null event, and null is not GATT_SUCCESS, so it fails with the same
        // failedMessage.
        if (event?.status != BluetoothGatt.GATT_SUCCESS) throw RemoteCameraBleException(failedMessage)
        return link
    }

    /**
     * Switches notifications of [characteristic] on, locally and in its configuration
     * descriptor.
     */
    @Suppress("DEPRECATION")
    suspend fun enableNotifications(
        characteristic: BluetoothGattCharacteristic,
        notifyFailedMessage: String,
        descriptorMissingMessage: String,
        writeFailedMessage: String,
        subscribeFailedMessage: String,
        disconnectedMessage: String
    ) {
        val link = gatt ?: throw RemoteCameraBleException(notifyFailedMessage)
        // This only lets the local stack deliver notifications. The camera starts sending them
        // only after the descriptor write below.
        if (!link.setCharacteristicNotification(characteristic, true)) {
            throw RemoteCameraBleException(notifyFailedMessage)
        }
        val descriptor = characteristic.getDescriptor(BLE_CCCD_UUID)
            ?: throw RemoteCameraBleException(descriptorMissingMessage)
        // The value is stored on the descriptor object, and writeDescriptor sends the stored
        // value. This deprecated form works before and after Android 13.
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!link.writeDescriptor(descriptor)) throw RemoteCameraBleException(writeFailedMessage)
        // The confirmation is matched by the CCCD UUID only, not by which characteristic the
        // descriptor belongs to.
        val event = await<BleGattEvent.DescriptorWritten>(disconnectedMessage) { it.uuid == BLE_CCCD_UUID }
        // A write rejected by the camera and a missing confirmation (timeout) both give
        // subscribeFailedMessage.
        if (event?.status != BluetoothGatt.GATT_SUCCESS) throw RemoteCameraBleException(subscribeFailedMessage)
    }

    /** Writes [value] to [characteristic] and waits for the write to be confirmed. */
    @Suppress("DEPRECATION")
    suspend fun write(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeFailedMessage: String,
        notConfirmedMessage: String,
        disconnectedMessage: String
    ) {
        val link = gatt ?: throw RemoteCameraBleException(writeFailedMessage)
        // The value is stored on the characteristic object itself, and writeCharacteristic sends
        // whatever is stored there, so this assignment must come first.
        characteristic.value = value
        if (!link.writeCharacteristic(characteristic)) throw RemoteCameraBleException(writeFailedMessage)
        // Only a write confirmation for this characteristic's UUID counts; confirmations for
        // others are discarded while waiting.
        val event = await<BleGattEvent.CharacteristicWritten>(disconnectedMessage) { it.uuid == characteristic.uuid }
        if (event?.status != BluetoothGatt.GATT_SUCCESS) throw RemoteCameraBleException(notConfirmedMessage)
    }

    /** The next notification of the characteristic [uuid]; null when none came in time. */
    suspend fun awaitNotification(uuid: UUID, disconnectedMessage: String): ByteArray? =
        await<BleGattEvent.CharacteristicChanged>(disconnectedMessage) { it.uuid == uuid }?.value

    /** Reads [characteristic]'s value. */
    suspend fun read(
        characteristic: BluetoothGattCharacteristic,
        startFailedMessage: String,
        readFailedMessage: String,
        disconnectedMessage: String
    ): ByteArray {
        val link = gatt ?: throw RemoteCameraBleException(startFailedMessage)
        // False means no read was started, so there is no callback to wait for.
        if (!link.readCharacteristic(characteristic)) throw RemoteCameraBleException(startFailedMessage)
        val event = await<BleGattEvent.CharacteristicRead>(disconnectedMessage) { it.uuid == characteristic.uuid }
        if (event?.status != BluetoothGatt.GATT_SUCCESS) throw RemoteCameraBleException(readFailedMessage)
        // The event cannot be null here, because a null event fails the status check above.
        return event.value
    }

    /**
     * disconnect and close are each wrapped so a failure in one does not skip the other. Clearing
     * gatt makes any later step throw its failure message.
     */
    fun close() {
        gatt?.let { link ->
            runCatching { link.disconnect() }
            runCatching { link.close() }
        }
        gatt = null
        // Closing the channel ends any loop still reading it, which then yields null or false, and
        // later trySend calls from the callback are ignored.
        events.close()
    }

    /**
     * Waits for the next event of type [T] that [accept]s; a disconnection on the way throws
     * [disconnectedMessage], a timeout gives null.
     */
    private suspend inline fun <reified T : BleGattEvent> await(
        disconnectedMessage: String,
        crossinline accept: (T) -> Boolean
    ): T? = withTimeoutOrNull(BLE_STEP_TIMEOUT_MS) {
        // Every event read is consumed. Anything that is neither a disconnect nor an accepted T is
        // discarded, so a notification that arrives while a write awaits its confirmation is not
        // there for a later awaitNotification.
        for (event in events) {
            // A disconnect ends any wait, whatever type is awaited and whatever status it reports.
            if (event is BleGattEvent.ConnectionChanged && event.newState == BluetoothProfile.STATE_DISCONNECTED) {
                throw RemoteCameraBleException(disconnectedMessage)
            }
            if (event is T && accept(event)) return@withTimeoutOrNull event
        }
        // Reached only when the channel has been closed while waiting.
        null
    }
}
