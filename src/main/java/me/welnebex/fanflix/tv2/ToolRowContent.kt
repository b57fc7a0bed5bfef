/*
 * Renders one lazy-list row of poster cards. The row at index is laid out horizontally with 14 dp
 * gaps, and every card gets the same click and exit-left callbacks. The entry focus requester is
 * passed to a card only when that card's row is the same list object that rows begins with.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

class ToolRowContent(
    private val items: List<List<MovieItem>>,
    private val onMovieClick: Function1<MovieItem, Unit>,
    private val onExitLeft: Function0<Unit>,
    private val rows: List<List<MovieItem>>,
    private val entryFocusRequester: FocusRequester,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This row's movies, compared by identity against rows below.
        val rowItems = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The card at itemIndex 0 of every row is firstInRow, not just the first row.
            rowItems.forEachIndexed { itemIndex, movie ->
                ToolPosterCard(
                    item = movie,
                    onMovieClick = onMovieClick,
                    firstInRow = itemIndex == 0,
                    onExitLeft = onExitLeft,

                    // Only the first card of the very first row takes the entry focus.
                    entryFocusRequester = if (rows.firstOrNull() === rowItems && itemIndex == 0) {

                        // The check uses ===, so an equal but separate list in items would not
                        // receive the requester.
                        entryFocusRequester

                    } else {

                        // Every other card gets null and no entry focus requester.
                        null

                    }
                )
            }
        }
    }
}
