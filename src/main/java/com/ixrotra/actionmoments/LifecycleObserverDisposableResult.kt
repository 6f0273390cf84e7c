/*
 * Cleanup result for a Compose disposable effect: when the effect leaves composition or restarts,
 * it removes the given observer from the owner's lifecycle.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposableResult(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
