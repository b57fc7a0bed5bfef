/*
 * Holds a string key together with a DetailDestination value.
 */
package me.welnebex.fanflix.tv2

data class DetailEntry(
    val key: String,
    val destination: DetailDestination,
)
