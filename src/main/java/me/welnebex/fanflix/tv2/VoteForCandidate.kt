/*
 * Votes by passing only the candidate's id to voteMovieNight.
 */
package me.welnebex.fanflix.tv2

fun voteForCandidate(
    currentUser: CurrentUserInfo,
    candidate: MovieNightCandidate,
): MovieNightRound = voteMovieNight(currentUser, candidate.id)
