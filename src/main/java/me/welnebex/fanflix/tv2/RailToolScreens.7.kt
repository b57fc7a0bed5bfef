package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.time.LocalDate

private val ToolBlack = Color(0xFF08090B)

private val ToolMuted = Color(0xFFB6B7BC)

@Composable
private fun OnThisDayPage(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
) {
    // Remembered, so the date stays fixed while this page is shown and does not roll over at
    // midnight.
    val date = remember { LocalDate.now() }
    // Month and day as "MM-dd", matched against the same slice of the premiere date.
    val monthDay = "%02d-%02d".format(date.monthValue, date.dayOfMonth)
    val selected = remember(movies, monthDay) {
        // Strings shorter than ten characters are skipped so substring(5, 10) cannot throw. For
        // "1999-03-31T00:00" the slice is "03-31".
        movies.filter { movie -> movie.premiereDate.length >= 10 && movie.premiereDate.substring(5, 10) == monthDay }
            .sortedBy { movie -> movie.year }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ToolBlack),
    ) {
        // The month name is turned from MARCH into March.
        ToolHeader(
            "On This Day",
            if (selected.isEmpty()) {
                "No FanFlix release anniversaries today."
            } else {
                "${selected.size} movies released on ${date.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${date.dayOfMonth}."
            },
        )
        if (selected.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing in your library matches today yet.", color = ToolMuted, fontSize = 18.sp)
            }
        } else {
            ToolMovieGrid(selected, onMovieClick, Modifier.weight(1f))
        }
    }
}

@Composable
private fun MovieNightPage(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
) {
    // Keyed on movies only, so recomposition keeps the same shuffle until the list changes.
    val picks = remember(movies) {
        // A null rating counts as 0 and is never liked.
        val liked = movies.filter { (it.communityRating ?: 0.0f) >= 6.5f }
            .shuffled()
            .take(14)
        // Fall back to any movies when none are rated well enough.
        liked.ifEmpty { movies.shuffled().take(14) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ToolBlack),
    ) {
        ToolHeader("Movie Night", "A fresh shortlist from your library for tonight.")
        ToolMovieGrid(picks, onMovieClick, Modifier.weight(1f))
    }
}
