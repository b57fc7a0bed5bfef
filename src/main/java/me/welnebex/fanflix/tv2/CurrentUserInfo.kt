package me.welnebex.fanflix.tv2

/**
 * The signed-in profile's id and name, as Movie Night sends them with a new round or a vote.
 */
data class CurrentUserInfo(
    val id: String,
    val name: String,
)
