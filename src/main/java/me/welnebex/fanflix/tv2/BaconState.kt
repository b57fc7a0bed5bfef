/*
 * Carries a cast member, an integer depth and a list of movie–actor connections.
 */
package me.welnebex.fanflix.tv2

data class BaconState(
    val actor: CastMember,
    val depth: Int,
    val connections: List<BaconConnection>
)
