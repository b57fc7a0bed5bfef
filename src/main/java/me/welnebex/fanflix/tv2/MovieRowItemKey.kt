/*
 * Turns an (index, movie) key function into an index-only key lookup over a fixed list.
 */
package me.welnebex.fanflix.tv2

internal class MovieRowItemKey(
    private val key: (Int, MovieItem) -> Any,
    private val items: List<MovieItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
