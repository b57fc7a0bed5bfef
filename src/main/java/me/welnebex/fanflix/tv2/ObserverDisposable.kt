/*
 * Removes observer from lifecycleOwner's lifecycle when the Compose disposable effect holding this
 * result is disposed, so the observer stops receiving events.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable that removes a [LifecycleObserver] from its [lifecycleOwner] when disposed.
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
