package com.ixrotra.actionmoments.ui

/**
 * What the source picker's camera button offers: no camera around (connect one), a known camera
 * that can be joined, or a camera already connected whose videos can be browsed.
 */
enum class RemoteCameraEntryStatus {
    DISCONNECTED,
    CONNECTABLE,
    CONNECTED,
}
