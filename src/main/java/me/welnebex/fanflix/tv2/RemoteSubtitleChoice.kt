/*
 * Holds a subtitle choice's id, name, provider and format as strings.
 */
package me.welnebex.fanflix.tv2

internal data class RemoteSubtitleChoice(
    val id: String,
    val name: String,
    val provider: String,
    val format: String,
)
