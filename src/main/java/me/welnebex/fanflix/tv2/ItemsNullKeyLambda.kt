/*
 * A shared key function that ignores its item and always returns null.
 */
package me.welnebex.fanflix.tv2

object ItemsNullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
