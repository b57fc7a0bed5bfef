package me.welnebex.fanflix.tv2

/**
 * Content-type extractor for a [LazyListScope.items] call; every item has no content type.
 */
private class ItemContentType(private val items: List<*>) : (Int) -> Any? {
    /**
     * The lookup keeps the same bounds behaviour as the key extractor; every item shares the null
     * content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
