package com.ixrotra.actionmoments.camera

/**
 * A camera found by a BLE scan: its Bluetooth address and advertised name.
 */
data class RemoteCameraBleDevice(
    val address: String,
    val name: String,
)
