/*
 * Renders one poster in a movie row. It tells PosterCard whether it is first or last, and hands
 * only the first poster the row's entry focus requester.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

@Suppress("FunctionName", "LocalVariableName")
@Composable
internal fun LazyItemScope.MovieRowItemContent(
    index: Int,
    movie: MovieItem,
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onPosterFocused: (Int) -> Unit
) {
    // Keyed on callback and index, so the focus lambda is rebuilt only when either changes.
    val onFocused = remember(onPosterFocused, index) { { onPosterFocused(index) } }
    PosterCard(
        movie = movie,
        onClick = onMovieClick,
        isFirst = index == 0,
        isLast = index == movies.lastIndex,
        focusRequester = if (index == 0) entryFocusRequester else null,
        onFocused = onFocused
    )
}
