package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

private val ToolBlack = Color(0xFF08090B)

@Composable
private fun DecadesToolPage(
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    // Decades (1920 and later) that have at least one movie with a numeric year
    val decades = remember(movies) {
        // Years that don't parse as integers are dropped, and integer division floors each year to
        // its decade, e.g. "1987" gives 1987 / 10 * 10 = 1980. Decades before 1920 are left out.
        movies.mapNotNull { it.year.toIntOrNull() }
            .map { year -> (year / 10) * 10 }
            .filter { it >= 1920 }
            .distinct()
            .sorted()
    }
    // Starts on the latest decade and resets whenever the decade list changes. 0 means there are
    // no decades, and the header below checks for that value.
    var selectedDecade by remember(decades) { mutableStateOf(decades.lastOrNull() ?: 0) }
    val decadeMovies = remember(selectedDecade, movies) {
        // An unparsable year maps to -1, so it never matches a listed decade, which is always 1920
        // or later.
        movies.filter { (it.year.toIntOrNull()?.div(10)?.times(10) ?: -1) == selectedDecade }
    }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Decades", if (selectedDecade == 0) "No dated movies found." else "${selectedDecade}s \u2022 ${decadeMovies.size} movies")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            items(decades, key = { it }) { decade ->
                val selected = decade == selectedDecade
                val shape = RoundedCornerShape(999.dp)
                var focused by remember(decade) { mutableStateOf(false) }
                Surface(
                    onClick = { selectedDecade = decade },
                    modifier = Modifier
                        .then(
                            if (decade == decades.firstOrNull()) {
                                // Only the first chip sends Up to the entry requester, so focus
                                // can leave the row from its start.
                                Modifier.focusProperties {
                                    up = entryFocusRequester
                                }
                            } else {
                                Modifier
                            }
                        )
                        .onFocusChanged {
                            focused = it.isFocused
                            // Moving D-pad focus onto a chip selects its decade, so the grid
                            // updates without a click.
                            if (it.isFocused) selectedDecade = decade
                        }
                        .clip(shape)
                        .border(
                            width = if (focused) 2.dp else 0.dp,
                            color = if (focused) Color.White else Color.Transparent,
                            shape = shape
                        ),
                    shape = ClickableSurfaceDefaults.shape(shape)
                ) {
                    Text(
                        "${decade}s",
                        modifier = Modifier
                            .padding(horizontal = 22.dp, vertical = 13.dp)
                            ,
                        color = if (selected) Color.Black else Color.White,
                        maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        ToolMovieGrid(
            movies = decadeMovies,
            onMovieClick = onMovieClick,
            modifier = Modifier.weight(1f),
            onClose = onClose
        )
    }
}

@Composable
private fun DoubleFeaturePage(movies: List<MovieItem>, onMovieClick: (MovieItem) -> Unit) {
    // Shuffled once per movies list, so recomposition keeps the same pair and a new list draws
    // again.
    val picks = remember(movies) { movies.shuffled().take(2) }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Double Feature", "Two movies picked from your FanFlix library.")
        // With fewer than two movies, only the header is shown.
        if (picks.size >= 2) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 70.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(50.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                picks.forEach { item -> FeaturePoster(item, onMovieClick) }
            }
        }
    }
}
