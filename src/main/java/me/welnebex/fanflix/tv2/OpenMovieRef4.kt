/*
 * Forwards each movie to openMovie together with the captured detailStack, scope, navSequence and
 * repository; the class is private, so only this file can use it.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class OpenMovieRef4(
    private val detailStack: SnapshotStateList<DetailEntry>,
    private val scope: CoroutineScope,
    private val navSequence: MutableState<Long>,
    private val repository: FanFlixRepository
) : (MovieItem) -> Unit {
    override fun invoke(movie: MovieItem) {
        openMovie(detailStack, scope, navSequence, repository, movie)
    }
}
