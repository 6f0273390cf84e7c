/*
 * Tests the password path for joining a camera hotspot, both through the session's dialog and
 * through joinCameraWifi directly. WifiTestRig plays the system: scanResults seeds the scan,
 * pendingJoins reads the app's open network requests, and joinSucceeds or joinFails answers the
 * single request. The first test runs the whole flow against a GoProCameraStub serving one file.
 * The second checks empty, wrong and stale saved passwords, and that each failure leaves no saved
 * password, open request or bound network.
 */
package com.ixrotra.actionmoments.camera

import android.Manifest
import android.net.ConnectivityManager
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.stubs.GoProCameraStub
import java.io.File
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Joining a camera's hotspot from the camera dialog: the nearby scan, the password prompt, the
 * join through ConnectivityManager and the saved password.
 */
@RunWith(RobolectricTestRunner::class)
class WifiCameraJoinTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val rig = WifiTestRig()
    private val context = rig.context
    private val goProSsid = "GP24500001"

    /**
     * Kept in a field so tearDown can close the stub even when the test fails midway.
     */
    private var camera: GoProCameraStub? = null

    @After
    fun tearDown() {
        rig.close()
        camera?.close()
    }

    @Test
    fun dialogOffersTheNearbyCameraAndThePromptedPasswordJoinsItThenListsItsVideos() {
        // Only fine location is granted, so the test expects the session to ask once, through
        // requestWifiPermissions, for the nearby Wi-Fi and Bluetooth permissions.
        rig.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val folder = tmp.newFolder().also { File(it, "GX010001.MP4").writeBytes(ByteArray(4096)) }
        val camera = GoProCameraStub(folder).also { camera = it }
        rig.scanResults("HomeNet" to "[WPA2-PSK-CCMP][ESS]", goProSsid to "[WPA2-PSK-CCMP][ESS]")
        val session = rig.session()
        val asked = mutableListOf<Array<String>>()
        // Records each permission request instead of showing a system dialog.
        session.requestWifiPermissions = { asked += it }

        session.open()
        rig.idleUntil { session.dialogState.connectableCameras.isNotEmpty() }
        assertArrayEquals(
            arrayOf(
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ),
            asked.single()
        )
        val option = session.dialogState.connectableCameras.single()
        assertEquals(goProSsid, option.ssid)
        // A camera that is scanned but not joined shows as CONNECTABLE.
        assertEquals(RemoteCameraConnectionState.CONNECTABLE, session.dialogState.connectionState)

        session.connectRemembered(option)
        rig.idleUntil { session.passwordPromptState != null }
        session.updatePasswordDraft("gopro-secret")
        // Submits the draft typed into the prompt, as the dialog's button would.
        session.submitPasswordPrompt(session.passwordPromptState!!.passwordDraft)
        rig.idleUntil { rig.pendingJoins().isNotEmpty() }
        val request = rig.pendingJoins().single().second
        assertEquals(goProSsid, request.ssid)
        assertEquals("gopro-secret", request.passphrase)

        // The system joins: the phone is now on the camera's Wi-Fi.
        camera.connectApp(context)
        // Calling onAvailable on the request's callback acts as the system's success; the test
        // then expects the video list, a cleared prompt and the saved password.
        rig.joinSucceeds()
        rig.idleUntil { session.dialogState.videos.isNotEmpty() }
        assertEquals(listOf("GX010001.MP4"), session.dialogState.videos.map { it.displayName })
        assertNull(session.passwordPromptState)
        assertEquals("gopro-secret", rig.credentialStore.passwordFor(goProSsid))
        // The app's traffic goes over the joined camera network.
        assertNotNull(boundNetwork())
    }

    private fun boundNetwork() = context.getSystemService(ConnectivityManager::class.java)!!.boundNetworkForProcess

    /**
     * Starts joinCameraWifi and, when joins is true, waits for its network request and fails it as
     * a wrong password would; with joins false no request is expected, so it only waits for the
     * result.
     */
    private fun join(prompt: RemoteCameraWifiConnectionPrompt, password: String, source: CameraWifiPasswordSource, joins: Boolean) =
        rig.scope.async {
            joinCameraWifi(context, rig.connector, rig.credentialStore, prompt, password, source)
        }.let { result ->
            if (joins) {
                rig.idleUntil { rig.pendingJoins().isNotEmpty() }
                rig.joinFails()
            }
            rig.idleUntil { result.isCompleted }
            @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
            result.getCompleted()
        }

    @Test
    fun emptyOrWrongPasswordShowsItsMessageAndJoinsNothing() {
        val prompt = RemoteCameraWifiConnectionPrompt(cameraName = "GoPro", initialSsid = goProSsid, ssidOptions = listOf(goProSsid))

        // An empty typed password is refused before any request reaches ConnectivityManager.
        val empty = join(prompt, "", CameraWifiPasswordSource.TYPED, joins = false)
        assertEquals(context.getString(R.string.camera_session_pwd_required), empty.promptState?.errorMessage)
        assertTrue(rig.pendingJoins().isEmpty())

        // A typed password that fails keeps its draft for editing and is not saved.
        val wrong = join(prompt, "not-the-one", CameraWifiPasswordSource.TYPED, joins = true)
        assertEquals(context.getString(R.string.camera_session_pwd_failed), wrong.promptState?.errorMessage)
        assertEquals("not-the-one", wrong.promptState?.passwordDraft)
        assertNull(wrong.videoLoadRequest)
        assertNull(rig.credentialStore.passwordFor(goProSsid))

        // A saved password that stopped working is forgotten and the prompt asks for a new one.
        rig.credentialStore.savePassword(goProSsid, "old-secret")
        // A stored password is returned tagged SAVED, which changes how its failure is handled
        // below.
        val remembered = resolveRememberedCameraWifiPassword(prompt, rig.credentialStore)!!
        assertEquals("old-secret" to CameraWifiPasswordSource.SAVED, remembered)
        // A failing saved password clears the draft and the stored password, leaving no open
        // request and no bound network.
        val stale = join(prompt, remembered.first, remembered.second, joins = true)
        assertEquals(context.getString(R.string.camera_session_pwd_saved_failed), stale.promptState?.errorMessage)
        assertEquals("", stale.promptState?.passwordDraft)
        assertNull(rig.credentialStore.passwordFor(goProSsid))
        assertTrue(rig.pendingJoins().isEmpty())
        assertNull(boundNetwork())
    }
}
