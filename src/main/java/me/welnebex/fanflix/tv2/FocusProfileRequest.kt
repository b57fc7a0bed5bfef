package me.welnebex.fanflix.tv2

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits briefly before requesting focus on the profile row; a failed request is ignored.
 */
internal suspend fun requestProfileFocus(profileFocusRequester: FocusRequester) {
    // The pause is 100 ms, and delay suspends without blocking the thread.
    delay(100)
    runCatching { profileFocusRequester.requestFocus() }
}
