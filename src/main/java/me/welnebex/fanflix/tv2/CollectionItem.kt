/*
 * Holds a collection's id, title and poster URL as plain strings.
 */
package me.welnebex.fanflix.tv2

data class CollectionItem(
    val id: String,
    val title: String,
    val posterUrl: String
)
