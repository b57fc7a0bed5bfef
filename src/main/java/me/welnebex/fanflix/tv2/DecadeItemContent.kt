/*
 * Draws one decade chip for a lazy list: the item at index is read as an Int, labelled with an s
 * suffix, and shown selected when it equals selectedDecade(selected). Only a chip whose decade
 * equals the first entry of decades gets the entry focus requester.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class DecadeItemContent(
    private val items: List<Any>,
    private val decades: List<Int>,
    private val entryFocusRequester: FocusRequester,
    private val selected: MutableState<Int?>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        // A non-Int item here throws a ClassCastException.
        val decade = items[index] as Int
        // For example, 1990 gives the label 1990s.
        val label = "${decade}s"
        val isSelected = decade == selectedDecade(selected)
        // An empty decades list yields null, so no chip matches.
        val firstDecade = decades.firstOrNull() == decade

        ToolChip(
            label = label,
            selected = isSelected,

            modifier = if (firstDecade) {

                Modifier.focusRequester(entryFocusRequester)

            } else {

                Modifier

            },

            onClick = remember(selected, decade) { DecadeChipClick(decade, selected) }
        )
    }
}
