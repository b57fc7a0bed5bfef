/*
 * Holds one movie's catalog details and per-user state (favorite, watchlist, played, resume
 * position) as an immutable value with generated equality and copy.
 */
package me.welnebex.fanflix.tv2

/**
 * Only id, title, year and posterUrl are required; ratings and runtime default to null, not zero,
 * so missing values stay distinguishable.
 */
data class MovieItem(
    val id: String,
    val title: String,
    val year: String,
    val premiereDate: String = "",
    val posterUrl: String,
    val backdropUrl: String = "",
    val overview: String = "",
    val officialRating: String = "",
    val communityRating: Float? = null,
    val criticRating: Float? = null,
    val runtimeMinutes: Int? = null,
    val genres: List<String> = emptyList(),
    val tagline: String = "",
    val director: String = "",
    val directorMembers: List<CastMember> = emptyList(),
    val studio: String = "",
    val cast: List<String> = emptyList(),
    val castMembers: List<CastMember> = emptyList(),
    val trailerUrl: String = "",
    val isFavorite: Boolean = false,
    val isWatchlisted: Boolean = false,
    val played: Boolean = false,
    val resumeTicks: Long = 0L
)
