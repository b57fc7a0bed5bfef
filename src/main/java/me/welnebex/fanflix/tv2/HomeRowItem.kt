package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/**
 * Lazy list item content that resolves a row by index and renders a [MovieRow] for it,
 * with the focus callback recording the rowIndex/columnIndex of the focused poster.
 */
internal class HomeRowItem(
    private val items: List<Pair<String, List<MovieItem>>>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val rowFocusRequesters: List<FocusRequester>,
    private val focusedRowIndex: MutableState<Int>,
    private val focusedColumnIndex: MutableState<Int>
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // rowFocusRequesters needs at least as many entries as items, or indexing it below throws.
        val (title, movies) = items[index]
        MovieRow(
            title, movies, onMovieClick, rowFocusRequesters[index], remember(index) {
                RowFocusHandler(
                    index, focusedRowIndex, focusedColumnIndex
                )
            }
        )
    }
}
