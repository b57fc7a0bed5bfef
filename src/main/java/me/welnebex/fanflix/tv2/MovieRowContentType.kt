/*
 * Gives every row index a null content type; indexing still throws when out of range.
 */
package me.welnebex.fanflix.tv2

internal class MovieRowContentType(
    private val items: List<MovieItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
