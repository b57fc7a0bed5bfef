/*
 * Sealed choice of detail target, either a movie or an actor, each carrying its item.
 */
package me.welnebex.fanflix.tv2

sealed interface DetailDestination {
    data class Movie(val movie: MovieItem) : DetailDestination
    data class Actor(val actor: CastMember) : DetailDestination
}
