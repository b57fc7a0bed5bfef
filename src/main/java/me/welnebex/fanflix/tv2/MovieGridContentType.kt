package me.welnebex.fanflix.tv2

class MovieGridContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, although the result is always null.
     */
    override fun invoke(index: Int): Any? {
        // All rows share the same (null) content type; the item is still looked up.
        items[index]
        return null
    }
}
