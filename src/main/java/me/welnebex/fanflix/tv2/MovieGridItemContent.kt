/*
 * Draws one row of a lazy grid in which each entry of items is a pre-split list of movie posters.
 * Item lays out that row's posters side by side, 18 dp apart, and only the first poster of row 0
 * gets entryFocusRequester.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

class MovieGridItemContent(
    private val items: List<Any?>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val entryFocusRequester: FocusRequester,
) {
    @Composable
    fun Item(scope: LazyItemScope, rowIndex: Int) {
        // The cast checks only that the entry is a List, so an element that is not a MovieItem
        // fails when it is passed to LibraryPosterCard.
        @Suppress("UNCHECKED_CAST")
        val row = items[rowIndex] as List<MovieItem>

        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier,
        ) {
            // In a one-poster row, index 0 is also lastIndex, so that poster counts as both first
            // and last.
            row.forEachIndexed { index, movie ->
                LibraryPosterCard(
                    item = movie,
                    onMovieClick = onMovieClick,
                    isFirstInRow = index == 0,
                    isLastInRow = index == row.lastIndex,
                    entryFocusRequester = if (rowIndex == 0 && index == 0) entryFocusRequester else null,
                )
            }
        }
    }
}
