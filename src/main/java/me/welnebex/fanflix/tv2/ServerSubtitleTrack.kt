/*
 * Holds a subtitle track's index, media source id, language and display title.
 */
package me.welnebex.fanflix.tv2

internal data class ServerSubtitleTrack(
    val index: Int,
    val mediaSourceId: String,
    val language: String,
    val displayTitle: String,
)
