/*
 * Derives a key for a list index from its item alone.
 */
package me.welnebex.fanflix.tv2

class ItemsKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) :
        (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
