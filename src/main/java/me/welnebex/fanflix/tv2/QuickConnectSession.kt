/*
 * Holds a quick connect code together with its secret.
 */
package me.welnebex.fanflix.tv2

data class QuickConnectSession(
    val code: String,
    val secret: String,
)
