/*
 * Builds each row's lazy-list key from its index and item.
 */
package me.welnebex.fanflix.tv2

class CollectionGridKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
