/*
 * Checks the BLE-wake connect path against a GoProBleCameraStub installed into the Robolectric
 * context, with WifiTestRig providing the app's camera objects and the system side of the Wi-Fi
 * join. One test goes through RemoteCameraSession.connectRemembered and reads the join request it
 * leaves open. The other calls the coordinator's connectOption through tap and feeds each returned
 * coordinator state into the next call. Every asynchronous step runs on the paused main looper via
 * rig.idleUntil, and tearDown cancels the rig's scope.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.stubs.GoProBleCameraStub
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A GoPro reached over Bluetooth LE first: its access point is woken and its SSID and password
 * are read over GATT (the GoProBleCameraStub stand-in), then its Wi-Fi is joined with them.
 */
@RunWith(RobolectricTestRunner::class)
class BleGoProWifiTest {
    private val rig = WifiTestRig()
    private val context = rig.context

    @After
    fun tearDown() = rig.close()

    /**
     * apStartStatus goes straight to the stub: the success test keeps 0, and the failure test
     * passes 2 and expects the Wi-Fi start status error.
     */
    private fun goPro(apStartStatus: Byte = 0) =
        GoProBleCameraStub("F4:00:00:00:00:01", "GoPro 1234", "GP24501234", "gopro-ble-pass", apStartStatus)

    /**
     * ssid is null because the test expects the SSID to come from the camera over BLE, found
     * through bleDeviceAddress.
     */
    private fun option(camera: GoProBleCameraStub) = RemoteCameraConnectOption(
        ssid = null,
        cameraDisplayName = camera.name,
        connectMode = RemoteCameraConnectMode.GOPRO_BLE_WAKE,
        bleDeviceAddress = camera.address
    )

    @Test
    fun tappingABleGoProWakesItsWifiAndJoinsWithTheSsidAndPasswordReadOverGatt() {
        rig.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val camera = goPro().also { it.install(context) }
        val session = rig.session()

        session.connectRemembered(option(camera))
        // The join request is made asynchronously, so the looper runs until the rig sees an open
        // network request.
        rig.idleUntil { rig.pendingJoins().isNotEmpty() }

        val request = rig.pendingJoins().single().second
        assertEquals("GP24501234", request.ssid)
        assertEquals("gopro-ble-pass", request.passphrase)
        assertEquals("GP24501234", session.coordinatorPendingGoProSsid)
        assertNull(session.passwordPromptState)
    }

    /**
     * Runs connectOption on the rig's Main scope and idles until the Deferred completes;
     * getCompleted throws if called before then, so the wait must come first.
     */
    private fun tap(option: RemoteCameraConnectOption, state: RemoteCameraCoordinatorState): RemoteCameraConnectResult {
        val result = rig.scope.async { rig.coordinator.connectOption(option, null, RemoteCameraDialogState(), state) }
        rig.idleUntil { result.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return result.getCompleted()
    }

    @Test
    fun aFailedBleStepIsShownAndRememberedUntilTheStateIsReset() {
        val camera = goPro(apStartStatus = 2).also { it.install(context) }

        // No Bluetooth permission has been granted yet, so this tap is expected to stop at the
        // permission check.
        val withoutPermission = tap(option(camera), rig.coordinator.resetState())
        assertEquals(context.getString(R.string.ble_error_missing_permission_gopro), withoutPermission.dialogState?.message)

        rig.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val first = tap(option(camera), rig.coordinator.resetState())
        // Reuses the first tap's coordinator state, so the remembered failure is shown again;
        // camera.connections staying at 1 shows the stub was not contacted a second time.
        val again = tap(option(camera), first.coordinatorState)
        for (result in listOf(first, again)) {
            assertEquals(context.getString(R.string.ble_error_gopro_wifi_start_status), result.dialogState?.message)
            assertEquals(RemoteCameraConnectionState.DISCONNECTED, result.dialogState?.connectionState)
            assertNull(result.promptState)
        }
        assertEquals(1, camera.connections)
        assertNull(again.coordinatorState.pendingGoProWifiSsid)
    }
}
