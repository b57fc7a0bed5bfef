package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val ToolBlack = Color(0xFF08090B)
private val ToolPanel = Color(0xFF151820)
private val ToolGold = Color(0xFFD6B650)

@Composable
private fun SixDegreesLanding(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
) {
    // Keyed on movies so the shuffle holds across recompositions and reruns only when the list
    // changes. Up to 14 picks, or fewer for a short list; 14 fills rows of 6, 6 and 2.
    val picks = remember(movies) { movies.shuffled().take(14) }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader(
            "Six Degrees",
            "Actor-path finder is the next rail feature; these movies are ready as starting points.",
        )
        // The weight gives the grid the height left under the header, so only the grid scrolls.
        ToolMovieGrid(picks, onMovieClick, Modifier.weight(1f))
    }
}

@Composable
fun ToolChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // Clip comes before background so the fill gets rounded corners. onFocusChanged sits ahead of
    // the focus modifiers so it reads their state. Padding comes last so it lies inside the filled
    // area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isFocused) ToolGold else ToolPanel)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 15.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = if (isFocused) Color.Black else Color.White,
            fontSize = 14.sp,
            fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun ToolMovieGrid(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
    modifier: Modifier = Modifier,
    onExitLeft: () -> Unit = {},
    entryFocusRequester: FocusRequester? = null,
) {
    // Six posters per grid row.
    val rows = remember(movies) { movies.chunked(6) }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        items(rows) { row ->
            val rowIndex = rows.indexOf(row)
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Only the first poster of the first row takes the entry focus requester. Only
                // column 0 receives onExitLeft; other columns get null.
                row.forEachIndexed { columnIndex, movie ->
                    PosterCard(
                        movie = movie,
                        onClick = { onMovieClick(movie) },
                        modifier = if (rowIndex == 0 && columnIndex == 0) Modifier.fanflixInitialFocus(entryFocusRequester) else Modifier,
                        onExitLeft = onExitLeft.takeIf { columnIndex == 0 },
                    )
                }
            }
        }
    }
}
