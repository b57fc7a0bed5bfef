/*
 * Groups a server name, version and public profile strings, compared by value.
 */
package me.welnebex.fanflix.tv2

data class ServerSnapshot(
    val serverName: String,
    val version: String,
    val publicProfiles: List<String>,
)
