/*
 * Asks for five candidates not offered in the current round, builds the round on the IO dispatcher
 * and publishes it to roundState. Any exception goes to errorState instead, and busy is cleared
 * either way.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startMovieNightRound(
    current: MovieNightRound?,
    movies: List<MovieItem>,
    currentUser: CurrentUserInfo,
    roundState: MutableState<MovieNightRound?>,
    errorState: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Skip movies already offered in the current round.
        val used = current?.movies?.map { it.id }?.toSet().orEmpty()
        val picks = chooseMovieNightCandidates(
            movies = movies,
            count = 5,
            excludedIds = used,
        )
        val round = withContext(Dispatchers.IO) { buildMovieNightRound(currentUser, picks) }
        setRound(roundState, round)
    } catch (e: Exception) {
        // A null exception message falls back to fixed text.
        setError(errorState, e.message ?: "Could not start Movie Night.")
    } finally {
        setBusy(busy, false)
    }
}
