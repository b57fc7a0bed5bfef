/*
 * Same delegation as the primary builder: createMovieNightRound with unchanged arguments.
 */
package me.welnebex.fanflix.tv2

fun buildMovieNightRoundFallback(currentUser: CurrentUserInfo, picks: List<MovieItem>): MovieNightRound =
    createMovieNightRound(currentUser, picks)
