/*
 * A file-private (MovieItem) -> Unit wrapper that calls openMovie with the captured detailStack,
 * scope, navSequence and repository plus the movie passed in.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class OpenMovieRef3(
    private val detailStack: SnapshotStateList<DetailEntry>,
    private val scope: CoroutineScope,
    private val navSequence: MutableState<Long>,
    private val repository: FanFlixRepository
) : (MovieItem) -> Unit {
    override fun invoke(movie: MovieItem) {
        openMovie(detailStack, scope, navSequence, repository, movie)
    }
}
