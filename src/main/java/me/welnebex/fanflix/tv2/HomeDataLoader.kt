/*
 * Replaces homeData with the repository's home data, and keeps the previous value if loading
 * throws.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

internal suspend fun loadHomeData(
    repository: FanFlixRepository,
    homeData: MutableState<HomeData>
) {
    try {
        homeData.value = repository.loadHome()
    } catch (_: Exception) {
    }
}
