/*
 * Makes openMovie callable as a plain movie callback by holding detailStack, scope, navSequence
 * and repository; the class is visible only inside this file.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class OpenMovieRef6(
    private val detailStack: SnapshotStateList<DetailEntry>,
    private val scope: CoroutineScope,
    private val navSequence: MutableState<Long>,
    private val repository: FanFlixRepository
) : (MovieItem) -> Unit {
    override fun invoke(movie: MovieItem) {
        openMovie(detailStack, scope, navSequence, repository, movie)
    }
}
