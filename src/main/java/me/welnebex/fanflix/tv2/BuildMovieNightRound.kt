/*
 * Delegates round creation for the user and picks to createMovieNightRound.
 */
package me.welnebex.fanflix.tv2

fun buildMovieNightRound(
    currentUser: CurrentUserInfo,
    picks: List<MovieItem>,
): MovieNightRound = createMovieNightRound(currentUser, picks)
