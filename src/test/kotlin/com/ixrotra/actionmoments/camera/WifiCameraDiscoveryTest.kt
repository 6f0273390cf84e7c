/*
 * Tests RemoteCameraCoordinator.buildBrowserTickResult and refreshBleWaitingState as plain
 * functions of a CameraWifiScanSummary and a coordinator state, with no session or looper
 * involved. scan puts WPA2 results into the shadow WifiManager and reads them back through
 * readCameraWifiScanSummary with the app's SSID classifier. The first test checks a tick while on
 * a camera network; the second follows a camera known over BLE from waiting for its hotspot to
 * being offered once the hotspot appears.
 */
package com.ixrotra.actionmoments.camera

import com.ixrotra.actionmoments.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What one discovery tick of the camera dialog makes of the Wi-Fi scan and the cameras found over
 * BLE.
 */
@RunWith(RobolectricTestRunner::class)
class WifiCameraDiscoveryTest {
    private val rig = WifiTestRig()
    private val context = rig.context
    private val coordinator = rig.coordinator
    /**
     * The capabilities every scanned network gets, marking it WPA2-PSK.
     */
    private val secure = "[WPA2-PSK-CCMP][ESS]"

    @After
    fun tearDown() = rig.close()

    private fun scan(currentSsid: String?, vararg ssids: String): CameraWifiScanSummary {
        rig.scanResults(*ssids.map { it to secure }.toTypedArray())
        return readCameraWifiScanSummary(context, currentSsid) { SupportedCameraWifiDetector.classifySsid(it) }
    }

    @Test
    fun onACameraTheTickListsItsVideosAndDiscoveryOffersOnlyTheOtherCameras() {
        val state = coordinator.resetState()
        val onGoPro = scan("GP24500001", "GP24500001", "GP24500002", "HomeNet")
        // On a camera's own SSID, the default tick asks to load that camera's videos.
        val tick = coordinator.buildBrowserTickResult(onGoPro, state)
        assertEquals("GP24500001", tick.videoLoadRequest?.ssid)
        assertEquals(RemoteCameraConnectionState.CONNECTED, tick.dialogState.connectionState)

        // preferDiscoveryList skips the load and lists only the other camera SSID, leaving out the
        // current one and HomeNet, while nearbyWifiCount counts all three scanned networks.
        val discovery = coordinator.buildBrowserTickResult(onGoPro, state, preferDiscoveryList = true)
        assertNull(discovery.videoLoadRequest)
        assertEquals(listOf("GP24500002"), discovery.dialogState.connectableCameras.map { it.ssid })
        assertEquals(3, discovery.dialogState.nearbyWifiCount)

        // With the current camera as the only one nearby, nothing is offered and the message asks
        // to keep it connected.
        val alone = coordinator.buildBrowserTickResult(scan("GP24500001", "GP24500001"), state, preferDiscoveryList = true)
        assertEquals(context.getString(R.string.camera_coord_keep_connected, "GoPro"), alone.dialogState.message)
        assertTrue(alone.dialogState.connectableCameras.isEmpty())
    }

    @Test
    fun aBleCameraWaitsForItsHotspotThenIsOfferedThroughBleOnceItShows() {
        val goPro = RemoteCameraBleDevice("F4:00:00:00:00:01", "GoPro 1234")
        val insta = RemoteCameraBleDevice("F4:00:00:00:00:02", "X3 ABC123")
        val state = RemoteCameraCoordinatorState(
            cachedBleDevicesByMode = mapOf(
                RemoteCameraConnectMode.GOPRO_BLE_WAKE to listOf(goPro),
                RemoteCameraConnectMode.INSTA360_BLE_PROBE to listOf(insta)
            ),
            cachedBleAccessResultsByMode = mapOf(
                RemoteCameraConnectMode.GOPRO_BLE_WAKE to mapOf(goPro.address to RemoteCameraBleAccessResult("GoPro 1234", "GP24509999", "pw-from-ble"))
            )
        )
        // The Insta360's hotspot (its name + ".OSC") is up; the GoPro's is not yet.
        val before = scan(null, "X3 ABC123.OSC")
        // Only the GOPRO_BLE_WAKE mode has no hotspot in the scan, so only it starts waiting,
        // stamped at 1000 ms.
        val waiting = coordinator.refreshBleWaitingState(1_000L, before, state)
        assertEquals(setOf(RemoteCameraConnectMode.GOPRO_BLE_WAKE), waiting.bleWaitingWifiSinceByMode.keys)
        fun waitingMessage(now: Long) = coordinator.buildBrowserTickResult(before, coordinator.refreshBleWaitingState(now, before, waiting), now = now)
            .dialogState.connectableCameras.single { it.bleDeviceAddress == goPro.address }.statusMessage
        // Waiting began at 1000 ms: 4 s in, at 5000 ms, the camera shows as waiting, and 30 s in,
        // at 31000 ms, as missing.
        assertEquals(context.getString(R.string.camera_coord_hotspot_waiting), waitingMessage(5_000L))
        assertEquals(context.getString(R.string.camera_coord_hotspot_missing), waitingMessage(31_000L))

        val after = scan(null, "GP24509999", "X3 ABC123.OSC")
        // Once the SSID read over BLE appears in the scan, the wait ends, and the camera is
        // offered under that SSID with its BLE address and name.
        val shown = coordinator.refreshBleWaitingState(40_000L, after, waiting)
        assertTrue(shown.bleWaitingWifiSinceByMode.isEmpty())
        val offered = coordinator.buildBrowserTickResult(after, shown).dialogState.connectableCameras.single { it.ssid == "GP24509999" }
        assertEquals(RemoteCameraConnectMode.GOPRO_BLE_WAKE, offered.connectMode)
        assertEquals(goPro.address, offered.bleDeviceAddress)
        assertEquals("GoPro 1234", offered.cameraDisplayName)
    }
}
