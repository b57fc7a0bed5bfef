package me.welnebex.fanflix.tv2

/**
 * Key extractor for a [LazyListScope.items] call that passes the index and the item at that
 * index to [key].
 */
private class ItemKeyFunction(private val key: (Int, Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    /**
     * The key function receives both the index and the item; an index past the end of items
     * throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
