/*
 * Holds two movies paired together with a text reason for the pairing.
 */
package me.welnebex.fanflix.tv2

data class DoubleFeaturePair(
    val first: MovieItem,
    val second: MovieItem,
    val reason: String,
)
