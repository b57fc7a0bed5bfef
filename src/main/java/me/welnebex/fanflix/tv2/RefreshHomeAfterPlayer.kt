/*
 * Polls the movie detail on top of the detail stack four times and replaces it with fresh data,
 * then reloads home data once; every load error is swallowed.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal suspend fun refreshHomeAfterPlayer(
    detailStack: SnapshotStateList<DetailEntry>,
    onHomeDataChanged: (HomeData) -> Unit,
    repository: FanFlixRepository
) {
    val detailEntry = detailStack.lastOrNull()
    val detailMovie = (detailEntry?.destination as? DetailDestination.Movie)?.movie

    // Waits 700 ms before the first try and 500 ms before each later one, 2200 ms in all.
    repeat(4) { attempt ->
        delay(if (attempt == 0) 700L else 500L)
        try {
            // With no movie entry on top, each attempt only waits.
            if (detailEntry == null || detailMovie == null) return@repeat

            val refreshed = repository.loadMovieDetails(detailMovie.id)
            // Finds the entry again by key, since the stack may change across the delay.
            val index = detailStack.indexOfFirst { it.key == detailEntry.key }
            if (index >= 0) detailStack[index] = detailEntry.copy(destination = DetailDestination.Movie(refreshed))
        } catch (_: Exception) {
            // Ignore transient refresh errors.
        }
    }

    try {
        onHomeDataChanged(repository.loadHome())
    } catch (_: Exception) {
        // Ignore transient home refresh errors.
    }
}
