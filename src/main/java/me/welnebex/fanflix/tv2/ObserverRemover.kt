/*
 * Disposal result for a Compose DisposableEffect that detaches the given observer from the owner's
 * lifecycle when the effect leaves composition or restarts.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
