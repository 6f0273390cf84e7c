/*
 * Fetches Wi-Fi access for a BLE device on the IO dispatcher and records it in coordinator state
 * if the flow generation still matches.
 */
package com.ixrotra.actionmoments.camera

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RemoteCameraSession.runBleAccessPrefetch(
    gen: Long,
    request: RemoteCameraBlePrefetchRequest,
    adapter: RemoteCameraBleAdapter
) {
    try {
        // Failures are ignored, but cancellation still propagates.
        val accessResult = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    adapter.fetchWifiAccess(request.device.address)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A failed fetch ends quietly and nothing is stored.
        val access = accessResult.getOrNull() ?: return
        // If the session moved to a newer generation meanwhile, the result is stale and is
        // dropped.
        if (!isActiveFlow(gen)) return
        setCoordinatorState(
            remoteCameraCoordinator.rememberBleAccessResult(
                state = coordinatorState,
                connectMode = request.connectMode,
                deviceAddress = request.device.address,
                accessResult = access
            )
        )
    } finally {
        // This runs on every exit, including cancellation, so the job slot for this connect mode
        // is always freed.
        bleAccessJobs[request.connectMode] = null
    }
}
