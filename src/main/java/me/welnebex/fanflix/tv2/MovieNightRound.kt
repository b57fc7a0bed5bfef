/*
 * Immutable value holding one round's candidate movies, votes, counts, reveal flag and winner.
 */
package me.welnebex.fanflix.tv2

data class MovieNightRound(
    val id: String,
    val createdBy: String,
    val revealed: Boolean,
    val winnerId: String,
    val movies: List<MovieNightCandidate>,
    val votes: Map<String, String>,
    val counts: Map<String, Int>
)
