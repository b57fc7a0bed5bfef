/*
 * Draws one genre chip for a lazy list: the item at index is read as a String, used directly as
 * the label, and shown selected when it equals selectedGenre(selected). Only a chip whose genre
 * equals the first entry of genres gets the entry focus requester.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class GenreItemContent(
    private val items: List<Any>,
    private val genres: List<String>,
    private val entryFocusRequester: FocusRequester,
    private val selected: MutableState<String?>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-String item here throws a ClassCastException.
        val genre = items[index] as String
        val isSelected = genre == selectedGenre(selected)
        // An empty genres list yields null, so no chip matches.
        val firstGenre = genre == genres.firstOrNull()

        ToolChip(
            label = genre,
            selected = isSelected,

            modifier = if (firstGenre) {

                Modifier.focusRequester(entryFocusRequester)

            } else {

                Modifier

            },

            onClick = remember(selected, genre) { GenreChipClick(genre, selected) }
        )
    }
}
