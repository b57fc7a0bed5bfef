/*
 * Animates listState back to the first item and suspends until scrolling finishes.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) = listState.animateScrollToItem(0)
