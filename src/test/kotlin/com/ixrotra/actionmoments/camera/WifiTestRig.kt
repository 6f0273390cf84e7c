package com.ixrotra.actionmoments.camera

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * What the Wi-Fi and BLE tests share: the app's camera objects as AppScreen builds them, and the
 * system side of a Wi-Fi join, driven through Robolectric's shadows.
 */
internal class WifiTestRig {
    val context: Application = ApplicationProvider.getApplicationContext()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val knowledgeStore = CameraConnectionKnowledgeStore(context)
    val credentialStore = CameraWifiCredentialStore(context)
    val connector = CameraWifiAutoConnector(context)
    val router = RemoteCameraBrandRouter(
        context,
        knowledgeStore,
        listOf(
            GoProRemoteCameraMediaAdapter(GoProCameraRemoteService(context)),
            Insta360RemoteCameraMediaAdapter(Insta360CameraRemoteService(context))
        )
    )
    val bleAdapters: Map<RemoteCameraConnectMode, RemoteCameraBleAdapter> = listOf(
        GoProRemoteCameraBleAdapter(context, GoProBleWifiProvisioner(context)),
        Insta360RemoteCameraBleAdapter(context, Insta360BleWifiProbe(context))
    ).associateBy { it.connectMode }
    val coordinator = RemoteCameraCoordinator(context, knowledgeStore, router, bleAdapters)
    val toasts = mutableListOf<String>()

    fun session() = RemoteCameraSession(
        context = context,
        scope = scope,
        wifiAutoConnector = connector,
        credentialStore = credentialStore,
        cameraKnowledgeStore = knowledgeStore,
        brandRouter = router,
        coordinator = coordinator,
        bleWifiAdaptersByMode = bleAdapters,
        showToast = { toasts += it },
        showToastThrottled = { toasts += it.second }
    )

    fun grant(vararg permissions: String) = shadowOf(context).grantPermissions(*permissions)

    fun scanResults(vararg networks: Pair<String, String>) {
        val results = networks.mapIndexed { i, (ssid, capabilities) ->
            @Suppress("DEPRECATION")
            ScanResult().apply {
                SSID = ssid
                BSSID = "02:00:00:00:00:0$i"
                this.capabilities = capabilities
                level = -40 - i
            }
        }
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(results)
    }

    /** The network requests the app has open, with the Wi-Fi each one asks for. */
    fun pendingJoins(): List<Pair<ConnectivityManager.NetworkCallback, WifiNetworkSpecifier>> {
        val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
        return (field.get(null) as Map<*, *>).map { (callback, registration) ->
            val request = registration!!.javaClass.getDeclaredField("request")
                .apply { isAccessible = true }.get(registration) as NetworkRequest
            callback as ConnectivityManager.NetworkCallback to request.networkSpecifier as WifiNetworkSpecifier
        }
    }

    /** The system joined the one requested network. */
    fun joinSucceeds() = pendingJoins().single().first.onAvailable(ShadowNetwork.newInstance(7))

    /** The system could not join the one requested network (wrong password, not in range). */
    fun joinFails() = pendingJoins().single().first.onUnavailable()

    /** Runs the main looper, where the session's coroutines run, until [done]. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun close() {
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The SSID a join request asks for, and its WPA2 passphrase (null for an open network). */
internal val WifiNetworkSpecifier.ssid: String get() = ssidPatternMatcher.path
internal val WifiNetworkSpecifier.passphrase: String? get() = wifiConfiguration.preSharedKey?.removeSurrounding("\"")
