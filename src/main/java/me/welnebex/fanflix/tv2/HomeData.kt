/*
 * Bundles a user's name, id and profile image with separately named lists of MovieItem, held
 * together in one immutable value.
 */
package me.welnebex.fanflix.tv2

/**
 * Only userName, continueWatching and recentlyAdded must be passed. Every other field defaults to
 * an empty string or list, except fanFlixPicksTitle, which defaults to "FanFlix Picks". As a data
 * class, copy can replace one list and keep the rest.
 */
data class HomeData(
    val userName: String,
    val userId: String = "",
    val profileImageUrl: String = "",
    val continueWatching: List<MovieItem>,
    val watchlist: List<MovieItem> = emptyList(),
    val recentlyAdded: List<MovieItem>,
    val fanFlixPicksTitle: String = "FanFlix Picks",
    val fanFlixPicks: List<MovieItem> = emptyList(),
    val forgottenMovies: List<MovieItem> = emptyList(),
    val topRated: List<MovieItem> = emptyList(),
    val action: List<MovieItem> = emptyList(),
    val comedy: List<MovieItem> = emptyList(),
    val crime: List<MovieItem> = emptyList(),
    val scienceFiction: List<MovieItem> = emptyList(),
    val horror: List<MovieItem> = emptyList(),
    val westerns: List<MovieItem> = emptyList()
)
