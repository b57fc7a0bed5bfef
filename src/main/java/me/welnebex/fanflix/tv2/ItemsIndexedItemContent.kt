/*
 * Draws the cast card for one index of the list, with a click handler bound to that member.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

class ItemsIndexedItemContent(
    private val items: List<CastMember>,
    private val onActorClick: (CastMember) -> Unit,
    private val firstCastFocusRequester: FocusRequester?
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // The remember call is keyed on both the callback and the member, so one ActorClickAction
        // is reused across recompositions until either of them changes.
        CastMemberCard(
            member = member,
            onClick = remember(onActorClick, member) { ActorClickAction(onActorClick, member) },
            // Only the first card gets the focus requester.
            requester = if (index == 0) firstCastFocusRequester else null
        )
    }
}
