/*
 * Identifies a cast member by id and name; role and imageUrl are optional.
 */
package me.welnebex.fanflix.tv2

data class CastMember(
    val id: String,
    val name: String,
    val role: String = "",
    val imageUrl: String = ""
)
