package me.welnebex.fanflix.tv2

class ItemsIndexedContentTypeLambda<T>(private val items: List<T>) : (Int) -> Any? {
    // Reads the item but gives no content type for it.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an index outside items.
        items[i]
        return null
    }
}
