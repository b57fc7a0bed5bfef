/*
 * Click callback that hands its stored decade and shared selection state to selectDecade.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

internal class DecadeChipClick(
    private val decade: Int,
    private val selected: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() {
        selectDecade(selected, decade)
    }
}
