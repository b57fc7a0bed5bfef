/*
 * Lists the five top-level pages as a fixed, ordered set.
 */
package me.welnebex.fanflix.tv2

internal enum class MainPage {
    HOME,
    MOVIES,
    COLLECTIONS,
    FAVORITES,
    WATCHLIST
}
