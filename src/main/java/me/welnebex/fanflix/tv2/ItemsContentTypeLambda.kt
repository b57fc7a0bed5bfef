/*
 * Maps a list index to its item's content type using the given function.
 */
package me.welnebex.fanflix.tv2

class ItemsContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
