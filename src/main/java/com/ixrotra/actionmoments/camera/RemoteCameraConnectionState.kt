package com.ixrotra.actionmoments.camera

/**
 * DISCONNECTED: no camera network; CONNECTABLE: a camera can be joined; CONNECTED: the phone is
 * on a recognised camera's Wi-Fi.
 */
enum class RemoteCameraConnectionState {
    DISCONNECTED,
    CONNECTABLE,
    CONNECTED,
}
