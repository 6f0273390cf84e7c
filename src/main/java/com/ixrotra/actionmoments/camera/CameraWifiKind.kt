package com.ixrotra.actionmoments.camera

/**
 * What a camera's Wi-Fi network is to the app, judged from its SSID (and the cameras it has
 * already met). Other networks have no kind (null).
 */
enum class CameraWifiKind {
    /** A GoPro or Insta360 hotspot whose media the app can list and download directly. */
    DIRECT_SUPPORTED,

    /** A camera hotspot that only serves its own phone app's export, not a media list. */
    UNSUPPORTED_EXPORT_ONLY,
}
