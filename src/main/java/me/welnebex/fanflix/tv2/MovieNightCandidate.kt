/*
 * Immutable value holding a movie's id, name, year, rating and runtime.
 */
package me.welnebex.fanflix.tv2

data class MovieNightCandidate(
    val id: String,
    val name: String,
    val year: String,
    val rating: Float,
    val runtimeTicks: Long
)
