/*
 * Thin read and write helpers over the MutableState holders the callers pass in: the select
 * functions overwrite the held value, and the selected functions return it without changing it.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState

/**
 * The selected genre or decade of the tool chips, held in the state GenreItemContent and
 * DecadeItemContent are given; null means none is selected.
 */
internal fun selectGenre(selected: MutableState<String?>, genre: String) {
    selected.value = genre
}

internal fun selectedGenre(selected: MutableState<String?>): String? = selected.value

internal fun selectDecade(selected: MutableState<Int?>, decade: Int) {
    selected.value = decade
}

internal fun selectedDecade(selected: MutableState<Int?>): Int? = selected.value
