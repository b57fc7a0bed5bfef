/*
 * Draws a movie card's year as one line of text in the caller's colour and size, and draws nothing
 * when the year is blank.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.tv.material3.Text

/**
 * The movie's year, one line under its title on a card. A blank year draws nothing.
 */
@Composable
fun TriviaYearLink(item: MovieItem, color: Color, fontSize: TextUnit) {
    if (item.year.isBlank()) return
    Text(item.year, color = color, fontSize = fontSize, maxLines = 1)
}
