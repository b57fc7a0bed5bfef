/*
 * Click callback that hands its stored genre and shared selection state to selectGenre.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

internal class GenreChipClick(
    private val genre: String,
    private val selected: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        selectGenre(selected, genre)
    }
}
