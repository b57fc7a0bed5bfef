/*
 * Pairs one movie with one cast member; BaconPath and BaconState hold lists of these.
 */
package me.welnebex.fanflix.tv2

data class BaconConnection(
    val movie: MovieItem,
    val actor: CastMember
)
