/*
 * Maps an index to whatever contentType returns for items[index].
 */
package me.welnebex.fanflix.tv2

class DecadeItemType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
