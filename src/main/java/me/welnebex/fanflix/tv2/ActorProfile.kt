/*
 * Holds a cast member together with overview text and a movie list.
 */
package me.welnebex.fanflix.tv2

data class ActorProfile(
    val actor: CastMember,
    val overview: String,
    val movies: List<MovieItem>
)
