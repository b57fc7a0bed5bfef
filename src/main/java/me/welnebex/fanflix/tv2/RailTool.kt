/*
 * Names the tools that a rail entry can point to.
 */
package me.welnebex.fanflix.tv2

enum class RailTool { WOKE, SEARCH, GENRES, ROULETTE, DECADES, SIX_DEGREES, DOUBLE_FEATURE, ON_THIS_DAY, MOVIE_NIGHT }
