/*
 * A file-private copy of the openMovie callback wrapper, which forwards the captured detailStack,
 * scope, navSequence and repository with each movie.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class OpenMovieRef2(
    private val detailStack: SnapshotStateList<DetailEntry>,
    private val scope: CoroutineScope,
    private val navSequence: MutableState<Long>,
    private val repository: FanFlixRepository
) : (MovieItem) -> Unit {
    override fun invoke(movie: MovieItem) {
        openMovie(detailStack, scope, navSequence, repository, movie)
    }
}
