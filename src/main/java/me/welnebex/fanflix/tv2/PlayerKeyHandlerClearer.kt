/*
 * Effect disposal that clears the activity's player key handler; with a null activity it does
 * nothing.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerKeyHandlerClearer(
    private val activity: PlayerActivity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.setPlayerKeyHandler(null)
    }
}
