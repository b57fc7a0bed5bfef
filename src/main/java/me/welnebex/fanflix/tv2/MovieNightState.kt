/*
 * Small setters that write one value into a Compose state holder. Any composable reading that
 * holder then recomposes.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

/**
 * Writes the Movie Night page's state holders, as startMovieNightRound and its fallback do once a
 * request ends.
 */
internal fun setRound(state: MutableState<MovieNightRound?>, round: MovieNightRound?) {
    state.value = round
}

internal fun setError(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}
