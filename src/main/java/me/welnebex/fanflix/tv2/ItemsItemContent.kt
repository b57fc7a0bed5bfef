/*
 * Draws a director credit button for the list item at an index, with a click handler bound to that
 * director.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemsItemContent(
    private val items: List<CastMember>,
    private val onDirectorClick: (CastMember) -> Unit
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val director = items[index]
        // The keyed remember keeps one DirectorClickAction until the callback or the director
        // changes.
        DirectorCreditButton(
            member = director,
            onClick = remember(onDirectorClick, director) { DirectorClickAction(onDirectorClick, director) }
        )
    }
}
