/*
 * A page for choosing a movie from the catalogue and showing its chain of cast connections to a
 * fixed actor. Typing filters up to eight title suggestions, and choosing one reveals FIND PATH.
 * Pressing FIND PATH launches searchPath with the loaded graph and the path and finding holders. A
 * one-time load fills the graph. Status text comes from the loading, error, search and result
 * state, checked in a fixed order. The text field's keys go to SixDegreesKeyHandler, which gets
 * the requesters for FIND PATH and the first suggestion. Left on the leftmost chips closes the
 * page.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch

// Six Degrees page: pick a movie from the catalogue and find its cast's path to Kevin Bacon.

private val ToolBlack = Color(0xFF08090B)
/**
 * Page colours used by the panels, the status text and the result headline.
 */
private val ToolPanel = Color(0xFF151820)
private val ToolMuted = Color(0xFFB6B7BC)
private val ToolGold = Color(0xFFD6B650)

@Composable
fun SixDegreesPageV2(
    repository: FanFlixRepository,
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit,
) {
    // graphLoading starts true, so FIND PATH does nothing until the graph load ends.
    var query by remember { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    var graphLoading by remember { mutableStateOf(true) }
    var graphError by remember { mutableStateOf<String?>(null) }
    // The movie the shown result is for; null until the first search.
    var searched by remember { mutableStateOf<MovieItem?>(null) }
    // These are kept as state objects rather than delegated vars, because searchPath or
    // SixDegreesKeyHandler receives them whole.
    val graphMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val selected = remember { mutableStateOf<MovieItem?>(null) }
    val path = remember { mutableStateOf<BaconPath?>(null) }
    val finding = remember { mutableStateOf(false) }
    val findRequester = remember { FocusRequester() }
    val firstSuggestionRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Recomputed only when the query or the catalogue changes, using a trimmed, case-insensitive
    // substring match. For example, " bat " matches "Batman", and at most 8 titles are kept.
    val suggestions = remember(query, movies) {
        val cleaned = query.trim()
        if (cleaned.isBlank()) emptyList() else movies.filter { it.title.contains(cleaned, ignoreCase = true) }.take(8)
    }
    // Left from the leftmost controls leaves the page.
    val exitLeft = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
            onClose()
            true
        } else {
            false
        }
    }

    // Keyed on repository, so it runs once per repository. graphLoading clears after either
    // outcome, and a failure without a message gets fixed text.
    LaunchedEffect(repository) {
        runCatching { repository.loadMovieGraph() }
            .onSuccess { graphMovies.value = it }
            .onFailure { graphError = it.message ?: "Could not load the cast map." }
        // This runs after runCatching, so a failed load still ends the loading state.
        graphLoading = false
    }

    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Six Degrees", "Pick a movie and find its path to Kevin Bacon.")
        // The panel's fill follows the field's focus flag.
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
            // The field holds the page's entry requester, so focus lands here on open. The preview
            // handler sees keys before the text field does.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(entryFocusRequester)
                    .onFocusChanged { focused = it.isFocused }
                    .onPreviewKeyEvent(
                        SixDegreesKeyHandler(
                            this,
                            entryFocusRequester,
                            keyboardController,
                            focusManager,
                            selected,
                            findRequester,
                            firstSuggestionRequester,
                        )
                    ),
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true
            )
            // The placeholder is drawn inside the same box, under the field, only while the query
            // is blank.
            if (query.isBlank()) Text("Type a movie title...", color = Color(0xFF777B84), fontSize = 17.sp)
        }
        Spacer(Modifier.height(14.dp))
        if (suggestions.isNotEmpty()) {
            Row(
                Modifier.padding(horizontal = 42.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the first chip gets the requester and the leave-left handler, because it
                // sits at the row's left edge. Choosing a chip sets selected, which shows the FIND
                // PATH row.
                suggestions.forEachIndexed { index, movie ->
                    ToolChip(
                        label = movie.title,
                        selected = movie.id == selected.value?.id,
                        modifier = if (index == 0) Modifier.focusRequester(firstSuggestionRequester).onPreviewKeyEvent(exitLeft) else Modifier,
                        onClick = { selected.value = movie },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        selected.value?.let { movie ->
            Row(
                Modifier.padding(horizontal = 42.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // FIND PATH is the leftmost control in its row, so left from it closes the page.
                ToolChip(
                    label = "FIND PATH",
                    selected = false,
                    modifier = Modifier.focusRequester(findRequester).onPreviewKeyEvent(exitLeft),
                    onClick = {
                        if (!graphLoading && !finding.value) {
                            // searched is set before launching, so the headline names the movie
                            // being searched even if selected changes later.
                            searched = movie
                            finding.value = true
                            scope.launch { searchPath(movie, graphMovies, path, finding) }
                        }
                    },
                )
                Text(movie.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(14.dp))
        }
        val result = path.value
        // The order matters. Loading is checked before error, and the error before finding, so a
        // failed graph load keeps showing its message even after FIND PATH.
        val status = when {
            graphLoading -> "Loading the cast map..."
            graphError != null -> graphError
            finding.value -> "Finding a path..."
            searched == null -> "Choose a movie, then FIND PATH."
            result == null -> "No path to Kevin Bacon within six degrees."
            else -> null
        }
        // Given the when above, a null status always means result is non-null. The extra check
        // lets the else branch treat result as non-null.
        if (status != null || result == null) {
            Text(status.orEmpty(), modifier = Modifier.padding(horizontal = 42.dp), color = ToolMuted, fontSize = 16.sp)
        } else {
            // 1 gives "1 degree" and 3 gives "3 degrees".
            val degrees = if (result.degree == 1) "1 degree" else "${result.degree} degrees"
            Text(
                "${searched?.title}: $degrees from Kevin Bacon",
                modifier = Modifier.padding(horizontal = 42.dp),
                color = ToolGold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // weight(1f) gives the list the Column's remaining height so it scrolls within it.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 42.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip shows one connection's movie and actor, and clicking it hands that
                // movie to onMovieClick.
                items(result.connections) { connection ->
                    ToolChip(
                        label = "${connection.movie.title} — ${connection.actor.name}",
                        selected = false,
                        modifier = Modifier.onPreviewKeyEvent(exitLeft),
                        onClick = { onMovieClick(connection.movie) },
                    )
                }
            }
        }
    }
}
