/*
 * Forwards the requested permissions to the activity result launcher; the per-permission granted
 * map arrives in the launcher's own result callback.
 */
package com.ixrotra.actionmoments

import androidx.activity.compose.ManagedActivityResultLauncher

internal class WifiPermissionRequester(
        private val wifiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : (Array<String>) -> Unit {
    override fun invoke(perms: Array<String>) {
        wifiPermissionLauncher.launch(perms)
    }
}
