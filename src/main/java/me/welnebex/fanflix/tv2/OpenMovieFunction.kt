/*
 * Adapts openMovie to a (MovieItem) -> Unit callback by capturing the detail stack, coroutine
 * scope, navigation sequence and repository, so each call supplies only the selected movie.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * Movie-selected callback that opens [movie] through [openMovie].
 */
private class OpenMovieFunction(
    private val detailStack: SnapshotStateList<DetailEntry>,
    private val scope: CoroutineScope,
    private val navSequence: MutableState<Long>,
    private val repository: FanFlixRepository
) : (MovieItem) -> Unit {
    override fun invoke(movie: MovieItem) =
        openMovie(detailStack, scope, navSequence, repository, movie)
}
