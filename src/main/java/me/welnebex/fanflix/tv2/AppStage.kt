/*
 * Names four app stages: connecting, quick connect, home and error.
 */
package me.welnebex.fanflix.tv2

enum class AppStage { CONNECTING, QUICK_CONNECT, HOME, ERROR }
