package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val ToolBlack = Color(0xFF08090B)
private val ToolPanel = Color(0xFF151820)
private val ToolMuted = Color(0xFFB6B7BC)

// Search page: the search field, the filtered results and the empty and hint states.
@Composable
private fun SearchToolPage(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    entryFocusRequester: FocusRequester
) {
    // Tracks field focus only to switch the panel colour.
    var focused by remember { mutableStateOf(false) }
    val firstResultRequester = remember { FocusRequester() }
    // Recomputed only when query or movies change. The query is trimmed, so "  war " matches any
    // title or genre containing "war", case-insensitively. A blank query gives no results, and the
    // list is capped at 70.
    val results = remember(query, movies) {
        val cleaned = query.trim()
        if (cleaned.isBlank()) {
            emptyList()
        } else {
            movies.filter {
                it.title.contains(cleaned, ignoreCase = true) ||
                    it.genres.any { genre -> genre.contains(cleaned, ignoreCase = true) }
            }.take(70)
        }
    }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Search", if (query.isBlank()) "Search by movie title or genre." else "${results.size} matches")
        Box(
            Modifier
                .padding(horizontal = 42.dp)
                .width(560.dp)
                .height(46.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (focused) Color(0xFF4B4020) else ToolPanel)
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(entryFocusRequester)
                    .onFocusChanged { focused = it.isFocused }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && results.isNotEmpty()) {
                            // requestFocus throws if the requester is not attached yet. The catch
                            // turns that into false, so the key event passes on instead of
                            // crashing.
                            runCatching { firstResultRequester.requestFocus() }.getOrDefault(false)
                        } else {
                            // Other keys, and Down with no results, fall through to normal focus
                            // handling.
                            false
                        }
                    },
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true
            )
            // Drawn after the field inside the Box, so it overlays the field as a placeholder.
            if (query.isBlank()) Text("Search FanFlix...", color = Color(0xFF777B84), fontSize = 17.sp)
        }
        Spacer(Modifier.height(18.dp))
        // The blank check must come first. A blank query also yields empty results, so swapping
        // the branches would show "No matching movies found." before any typing.
        when {
            query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("Start typing a movie title or genre.", modifier = Modifier.padding(top = 34.dp), color = ToolMuted, fontSize = 16.sp)
            }
            results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("No matching movies found.", modifier = Modifier.padding(top = 34.dp), color = ToolMuted, fontSize = 16.sp)
            }
            else -> ToolMovieGrid(results, onMovieClick, Modifier.weight(1f), onClose, firstResultRequester)
        }
    }
}
