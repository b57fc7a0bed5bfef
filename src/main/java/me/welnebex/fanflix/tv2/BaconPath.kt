/*
 * Holds an integer degree alongside an ordered list of movie–actor connections.
 */
package me.welnebex.fanflix.tv2

data class BaconPath(
    val degree: Int,
    val connections: List<BaconConnection>
)
