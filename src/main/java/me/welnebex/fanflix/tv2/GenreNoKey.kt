/*
 * Key function that returns null for any item it is given.
 */
package me.welnebex.fanflix.tv2

object GenreNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
