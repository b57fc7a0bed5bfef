/*
 * Derives a key from both the index and the item at it.
 */
package me.welnebex.fanflix.tv2

class ItemsIndexedKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
