package me.welnebex.fanflix.tv2

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits briefly before requesting focus on the profile row; a failed request is ignored.
 */
private suspend fun requestProfileFocus(profileFocusRequester: FocusRequester) {
    // Suspends for 100 ms without blocking the thread before focus is requested.
    delay(100)
    runCatching { profileFocusRequester.requestFocus() }
}
