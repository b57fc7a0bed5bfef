package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

/**
 * Focus callback for a [MovieRow] that records the focused rowIndex and columnIndex.
 */
internal class RowFocusHandler(
    private val rowIndex: Int,
    private val focusedRowIndex: MutableState<Int>,
    private val focusedColumnIndex: MutableState<Int>
) : (Int) -> Unit {
    /**
     * columnIndex is the focused poster's column within this row; both indices are written
     * together on every focus change.
     */
    override fun invoke(columnIndex: Int) {
        focusedRowIndex.value = rowIndex
        focusedColumnIndex.value = columnIndex
    }
}
