/*
 * Mirrors startMovieNightRound but needs a non-null current round and builds through
 * buildMovieNightRoundFallback. It still excludes the current round's movie ids, requests five
 * candidates, publishes success to roundState or the exception message to errorState, and clears
 * busy in finally.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startMovieNightRoundFallback(
    current: MovieNightRound,
    movies: List<MovieItem>,
    currentUser: CurrentUserInfo,
    roundState: MutableState<MovieNightRound?>,
    errorState: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Skip movies already offered in the current round.
        val excluded = current.movies.map { it.id }.toSet()
        val candidateMovies = chooseMovieNightCandidates(
            movies = movies,
            count = 5,
            excludedIds = excluded,
        )
        // Round construction runs on the IO dispatcher, not the caller's.
        val next = withContext(Dispatchers.IO) { buildMovieNightRoundFallback(currentUser, candidateMovies) }
        setRound(roundState, next)
    } catch (e: Exception) {
        setError(errorState, e.message ?: "Could not start Movie Night.")
    } finally {
        setBusy(busy, false)
    }
}
