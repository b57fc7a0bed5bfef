package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ToolBlack = Color(0xFF08090B)

// Genre filter row above a grid of the movies in the selected genre.
@Composable
private fun GenresToolPage(movies: List<MovieItem>, entryFocusRequester: FocusRequester, onMovieClick: (MovieItem) -> Unit, onClose: () -> Unit) {
    // distinct() is required because the row below keys each chip by its genre string, and LazyRow
    // rejects duplicate keys. sorted() keeps the chip order alphabetical and stable.
    val all = remember(movies) { movies.flatMap { it.genres }.distinct().sorted() }
    // Keyed on all, so the selection resets to the first genre whenever the genre list changes.
    // With no genres it becomes empty, which drives the blank branches below.
    var selected by remember(all) { mutableStateOf(all.firstOrNull().orEmpty()) }
    val filtered = remember(selected, movies) {
        // Matching ignores case, while distinct() above does not, so chips differing only in case
        // show the same movies.
        if (selected.isBlank()) emptyList() else movies.filter { movie -> movie.genres.any { it.equals(selected, ignoreCase = true) } }
    }
Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Genres", if (selected.isBlank()) "No genres found." else "$selected \u2022 ${filtered.size} movies")
        LazyRow(contentPadding = PaddingValues(horizontal = 42.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Only the first chip takes the entry focus requester.
            items(all, key = { it }) { genre ->
                Box(
                    Modifier.padding(vertical = 2.dp).fan4kActivationFocus(genre == all.firstOrNull(), entryFocusRequester).fanGrowOnFocus(RoundedCornerShape(8.dp), genre == selected).clip(RoundedCornerShape(8.dp)).background(if (genre == selected) ToolRed else ToolPanel).fanResponsiveFocusBorder(focused = genre == selected, shape = RoundedCornerShape(8.dp)).combinedClickable(onClick = { selected = genre }).padding(horizontal = 13.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) { Text(genre, color = Color.White, fontWeight = FontWeight.Black, fontSize = 12.sp, maxLines = 1) }
            }
        }
        Spacer(Modifier.height(18.dp))
        // weight(1f) gives the grid all the height left after the header, chip row and spacer.
        ToolMovieGrid(filtered, onMovieClick, Modifier.weight(1f), onClose)
    }
}
