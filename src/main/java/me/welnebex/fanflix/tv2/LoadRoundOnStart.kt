/*
 * Startup entry that hands the repository, movies and four state holders unchanged to refreshRound
 * and returns its result.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

suspend fun loadRoundOnStart(
    repository: FanFlixRepository,
    movies: List<MovieItem>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    user: MutableState<CurrentUserInfo?>,
    round: MutableState<MovieNightRound?>,
) = refreshRound(repository, movies, loading, error, user, round)
