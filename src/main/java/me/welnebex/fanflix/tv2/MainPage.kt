package me.welnebex.fanflix.tv2

private enum class MainPage {
    HOME,
    MOVIES,
    COLLECTIONS,
    FAVORITES,
    WATCHLIST
}
