/*
 * Passes only a Left D-pad key-down to the exit callback, whose Boolean becomes the handled result
 * for the event.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class LeftExitKeyHandler(
    private val onExitLeft: () -> Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Other keys and key-up events return false, so they stay unconsumed.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionLeft) return false
        return onExitLeft()
    }
}
