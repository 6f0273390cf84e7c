/*
 * No-op permission request callback, installed when the Wi-Fi requester is disposed.
 */
package com.ixrotra.actionmoments

internal object ClearWifiPermissionCallback : (Array<String>) -> Unit {
    override fun invoke(it: Array<String>) = Unit
}
