/*
 * Acts as a key-event function, so it can be passed directly as a Compose key handler. Only
 * key-down presses of the four D-pad directions are consumed. Each one hides the keyboard, then
 * tries a focus requester and falls back to the focus manager. Whether a movie is selected decides
 * the target for Down and Right.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

// Moves focus out of the search field on D-pad presses, hiding the keyboard first.
internal class SixDegreesKeyHandler(
    private val boxScope: BoxScope,
    private val entryFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selected: MutableState<MovieItem?>,
    private val findRequester: FocusRequester,
    private val firstSuggestionRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types are not consumed, so each press acts once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // requestFocus throws when its requester is not attached, and runCatching turns that
            // into false, so the event reports unhandled.
            Key.DirectionUp -> leaveSearch(keyboardController) { runCatching { entryFocusRequester.requestFocus() }.getOrDefault(false) }
            Key.DirectionDown -> leaveSearch(keyboardController) {
                // With a movie selected, focus goes to the find target, otherwise to the first
                // suggestion; if that fails, focus moves down.
                if (selected.value != null) {
                    runCatching { findRequester.requestFocus() }.getOrDefault(false)
                } else {
                    runCatching { firstSuggestionRequester.requestFocus() }.getOrDefault(false)
                } || focusManager.moveFocus(FocusDirection.Down)
            }
            Key.DirectionRight -> leaveSearch(keyboardController) {
                // Same choice as Down, but the fallback moves focus right.
                if (selected.value != null) {
                    runCatching { findRequester.requestFocus() }.getOrDefault(false)
                } else {
                    runCatching { firstSuggestionRequester.requestFocus() }.getOrDefault(false)
                } || focusManager.moveFocus(FocusDirection.Right)
            }
            Key.DirectionLeft -> leaveSearch(keyboardController) { focusManager.moveFocus(FocusDirection.Left) }
            else -> false
        }
    }

    private fun leaveSearch(
        keyboardController: SoftwareKeyboardController?,
        block: () -> Boolean,
    ): Boolean {
        // The keyboard is hidden before the block runs, even when no focus change succeeds.
        keyboardController?.hide()
        return block()
    }
}
