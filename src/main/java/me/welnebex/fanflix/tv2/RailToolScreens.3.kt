package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

// Woke-O-Matic search screen: a search field, the match count and the filtered movie grid.
@Composable
private fun WokeToolPage(
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    var searchText by remember { mutableStateOf("") }
    var inputFocused by remember { mutableStateOf(false) }
    // Attached only inside the grid, which is composed only when there are results.
    val firstResultRequester = remember { FocusRequester() }
    // Recomputed only when the text or the movie list changes. The query is trimmed and matched
    // case-insensitively against title or year, and at most 48 matches are kept.
    val results = remember(searchText, movies) {
        val query = searchText.trim()
        if (query.isBlank()) emptyList() else movies
            .filter { it.title.contains(query, ignoreCase = true) || it.year.contains(query, ignoreCase = true) }
            .take(48)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(ToolBlack),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ToolHeader("Woke-O-Matic", "Search for a movie, then open it to view its score or run a scan.")
        Box(
            modifier = Modifier
                .padding(horizontal = 42.dp)
                .width(520.dp)
                .height(46.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (inputFocused) Color(0xFF4B4020) else ToolPanel)
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(entryFocusRequester)
                    .onFocusChanged { inputFocused = it.isFocused }
                    .onPreviewKeyEvent { event ->
                        when (event.type) {
                            // Down arrow moves focus from the field to the first result, if any.
                            KeyEventType.KeyDown -> when (event.key) {
                                // With no results, false lets Down fall through to default focus
                                // handling.
                                Key.DirectionDown -> if (results.isNotEmpty()) {
                                    // requestFocus throws if the requester is not attached to a
                                    // grid item yet, so a failure yields false and the key event
                                    // is not consumed. A true result consumes the Down press.
                                    runCatching { firstResultRequester.requestFocus() }.getOrDefault(false)
                                } else false
                                else -> false
                            }
                            else -> false
                        }
                    },
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true
            )
            if (searchText.isBlank()) {
                Text("Search movie title...", color = Color(0xFF777B84), fontSize = 17.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
        // The blank check must come first: blank text also gives empty results, and it should show
        // the typing hint rather than "no matches".
        when {
            searchText.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("Start typing a movie title.", color = ToolMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 34.dp))
            }
            results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("No matching movies found.", color = ToolMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 34.dp))
            }
            else -> {
                // With 1 result this reads "1 match", and with 12 it reads "12 matches". The count
                // never exceeds 48.
                Text(
                    "${results.size} match${if (results.size == 1) "" else "es"}",
                    color = ToolMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 42.dp)
                )
                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the grid the column height left below the header, field and
                // count.
                ToolMovieGrid(
                    movies = results,
                    onMovieClick = onMovieClick,
                    modifier = Modifier.weight(1f),
                    onClose = onClose,
                    requester = firstResultRequester
                )
            }
        }
    }
}
