/*
 * Interprets D-pad key-down events on the home page rows and returns true when it consumes one.
 * Down and Up move between rows through moveToRow, and Up from the first row goes back to the hero
 * through moveToHero; both calls share the scope, the busy flag and the list state.
 * focusedRowIndex and focusedColumnIndex are read as the current focus position.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class HomePageKeyHandler(
    private val rows: List<Pair<String, List<MovieItem>>>,
    private val onExitLeft: () -> Boolean,
    private val focusedRowIndex: MutableState<Int>,
    private val heroReturnScope: CoroutineScope,
    private val verticalNavigationBusy: MutableState<Boolean>,
    private val listState: LazyListState,
    private val rowFocusRequesters: List<FocusRequester>,
    private val entryFocusRequester: FocusRequester,
    private val focusedColumnIndex: MutableState<Int>
) : (KeyEvent) -> Boolean {
    /**
     * Key-up events and a row index outside rows (any index when rows is empty) return false, so
     * the event propagates.
     */
    override fun invoke(event: KeyEvent) =
        if (event.type != KeyEventType.KeyDown || focusedRowIndex.value !in rows.indices) false
        else when (event.key) {
            // On the last row Down is consumed rather than passed on.
            Key.DirectionDown -> if (focusedRowIndex.value < rows.lastIndex) moveToRow(
                rows, heroReturnScope, verticalNavigationBusy, listState,
                rowFocusRequesters, focusedRowIndex.value + 1
            ) else true

            Key.DirectionUp -> if (focusedRowIndex.value == 0) moveToHero(
                heroReturnScope, verticalNavigationBusy, listState, entryFocusRequester
            ) else moveToRow(
                rows, heroReturnScope, verticalNavigationBusy, listState,
                rowFocusRequesters, focusedRowIndex.value - 1
            )

            // Because of short-circuiting, onExitLeft runs only at column 0; other columns return
            // false.
            Key.DirectionLeft -> focusedColumnIndex.value == 0 && onExitLeft()
            else -> false
        }
}
