/*
 * Renders the full-screen pages for the rail tools: RailToolScreen shows a status message while
 * the movie list is still loading or has failed, and otherwise routes each RailTool value to its
 * page composable. Each page builds its list of movies with remember, keyed on the inputs it
 * depends on, so typing, selecting a chip or receiving a new list recomputes only what changed.
 * Most pages end in ToolMovieGrid, which splits the movies into rows of six posters. Focus is
 * passed between screens through FocusRequesters: the caller's entry requester is asked for focus
 * shortly after a tool opens, and the search fields use a second requester so the Down arrow can
 * jump into the results. The private colours here form the shared palette for these pages.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Full-screen background for the status screen and for the pages drawn in this file.
 */
private val ToolBlack = Color(0xFF08090B)
/**
 * Fill for idle search boxes, unselected genre chips and the placeholder behind poster artwork
 * while it loads.
 */
private val ToolPanel = Color(0xFF151820)
// Muted colour used for subtitle text.
private val ToolMuted = Color(0xFFB6B7BC)
/**
 * Fill of a ToolChip while it holds focus.
 */
private val ToolGold = Color(0xFFD6B650)
/**
 * Background of the genre chip that is currently selected.
 */
private val ToolRed = Color(0xFFC62828)

/**
 * Entry point for a tool page: it requests focus for the caller's entry requester, shows a status
 * screen when there are no movies yet, and otherwise hands the arguments each page needs to that
 * page.
 */
@Composable
fun RailToolScreen(
    tool: RailTool,
    movies: List<MovieItem>,
    repository: FanFlixRepository,
    loading: Boolean,
    error: String?,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    refreshToken: Long = 0L,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    // The keys restart the effect when the tool, the refresh token, the movie count or the loading
    // flag changes, so focus is requested again after data arrives or the tool is refreshed.
    LaunchedEffect(tool, refreshToken, movies.size, loading) {
        if (tool == RailTool.ROULETTE || tool == RailTool.SIX_DEGREES || tool == RailTool.DOUBLE_FEATURE || tool == RailTool.ON_THIS_DAY || tool == RailTool.MOVIE_NIGHT || tool == RailTool.DECADES || tool == RailTool.GENRES || tool == RailTool.WOKE || tool == RailTool.SEARCH) {
            // Let the page compose before moving focus to its entry point.
            delay(80)
            // FocusRequester.requestFocus throws if no composable has attached this requester yet;
            // runCatching drops that failure so opening the tool cannot crash.
            runCatching { entryFocusRequester.requestFocus() }
        }
    }

    // Six Degrees skips both gates and always renders its page. Every other tool shows a status
    // screen only while it has no movies; once any movies are present, the loading flag and the
    // error are ignored.
    if (tool != RailTool.SIX_DEGREES && loading && movies.isEmpty()) {
        ToolStatus("Loading FanFlix...")
        return
    }

    // The error text is shown as given, with no prefix.
    if (tool != RailTool.SIX_DEGREES && error != null && movies.isEmpty()) {
        ToolStatus(error)
        return
    }

    // The V2 pages and Roulette take positional arguments, so their order must match those
    // functions' parameter lists. Roulette is the only branch that is not given onClose.
    when (tool) {
        RailTool.WOKE -> WokeToolPage(
            movies = movies,
            entryFocusRequester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.SEARCH -> SearchToolPage(
            movies = movies,
            onMovieClick = onMovieClick,
            onClose = onClose,
            query = searchQuery,
            onQueryChange = onSearchQueryChange,
            entryFocusRequester = entryFocusRequester
        )
        RailTool.GENRES -> GenresToolPage(
            movies = movies,
            entryFocusRequester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.DECADES -> DecadesToolPage(
            movies = movies,
            entryFocusRequester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.DOUBLE_FEATURE -> DoubleFeaturePageV2(movies, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.ON_THIS_DAY -> OnThisDayPageV2(movies, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.MOVIE_NIGHT -> MovieNightPageV2(movies, repository, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.SIX_DEGREES -> SixDegreesPageV2(repository, movies, entryFocusRequester, onMovieClick, onClose)
        RailTool.ROULETTE -> RoulettePage(movies, refreshToken, entryFocusRequester, onMovieClick)
    }
}

/**
 * Centred single-line message on the black background, used for the loading and error states.
 */
@Composable
private fun ToolStatus(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ToolBlack),
        contentAlignment = Alignment.Center
    ) {
        Text(message, color = ToolMuted, fontSize = 18.sp)
    }
}

// ===== Shared header =====

// Bold title above a smaller muted subtitle inside a padded column.
@Composable
internal fun ToolHeader(title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(horizontal = 42.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )
        // Small gap that separates the subtitle from the title.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = ToolMuted,
            fontSize = 14.sp,
        )
    }
}

// Woke-O-Matic search screen: a search field, the match count and the filtered movie grid.
@Composable
private fun WokeToolPage(
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    // The search text lives only in this page's state, so it starts empty each time the page
    // enters composition.
    var searchText by remember { mutableStateOf("") }
    // Tracks focus on the text field so the box behind it can switch to the highlighted fill.
    var inputFocused by remember { mutableStateOf(false) }
    // Attached to the first result poster through ToolMovieGrid, so the Down arrow in the field
    // has a target.
    val firstResultRequester = remember { FocusRequester() }
    // Recomputed only when the text or the list changes. A movie matches when its title or its
    // year string contains the trimmed text, ignoring case; for example, "199" matches every movie
    // from 1990 to 1999 and any title containing "199". At most 48 matches are kept.
    val results = remember(searchText, movies) {
        val query = searchText.trim()
        // Text that is blank after trimming gives no results, which matches the isBlank checks the
        // UI uses below.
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
                                // Returns true, consuming the key, only when the focus request
                                // succeeds. With no results, or a failed request, it returns false
                                // and the field handles Down as usual.
                                Key.DirectionDown -> if (results.isNotEmpty()) {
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
            // Placeholder drawn in the same Box as the field, visible only while the text is
            // blank.
            if (searchText.isBlank()) {
                Text("Search movie title...", color = Color(0xFF777B84), fontSize = 17.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
        // Three states: a hint while nothing is typed, a no-match message, or the count followed
        // by the grid.
        when {
            searchText.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("Start typing a movie title.", color = ToolMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 34.dp))
            }
            results.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                Text("No matching movies found.", color = ToolMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 34.dp))
            }
            else -> {
                // Pluralises the count: 1 gives "1 match", 2 gives "2 matches". The count never
                // exceeds the 48 cap.
                Text(
                    "${results.size} match${if (results.size == 1) "" else "es"}",
                    color = ToolMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 42.dp)
                )
                Spacer(Modifier.height(10.dp))
                // weight(1f) lets the grid fill the rest of the column. onClose becomes the
                // left-exit action for the first poster in each row.
                ToolMovieGrid(
                    movies = results,
                    onMovieClick = onMovieClick,
                    modifier = Modifier.weight(1f),
                    onExitLeft = onClose,
                    entryFocusRequester = firstResultRequester
                )
            }
        }
    }
}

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
    // Drives the highlighted fill of the search box, as on the other search page.
    var focused by remember { mutableStateOf(false) }
    val firstResultRequester = remember { FocusRequester() }
    // The query is owned by the caller through query and onQueryChange. A movie matches when its
    // title or any one of its genres contains the trimmed text, ignoring case, so "dra" finds both
    // titles containing "dra" and movies tagged "Drama". At most 70 matches are kept.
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
        // The subtitle counts the capped list, so it never shows more than 70.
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
                            runCatching { firstResultRequester.requestFocus() }.getOrDefault(false)
                        } else {
                            false
                        }
                    },
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                singleLine = true
            )
            if (query.isBlank()) Text("Search FanFlix...", color = Color(0xFF777B84), fontSize = 17.sp)
        }
        Spacer(Modifier.height(18.dp))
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

// Genre filter row above a grid of the movies in the selected genre.
@Composable
private fun GenresToolPage(movies: List<MovieItem>, entryFocusRequester: FocusRequester, onMovieClick: (MovieItem) -> Unit, onClose: () -> Unit) {
    // Genre names are de-duplicated case-sensitively and sorted in natural String order, so
    // "Drama" and "drama" would appear as two chips, and capitalised names sort before lowercase
    // ones.
    val all = remember(movies) { movies.flatMap { it.genres }.distinct().sorted() }
    // Keyed on the genre list, so the selection resets to the first genre whenever that list
    // changes. It is an empty string when no movie has a genre.
    var selected by remember(all) { mutableStateOf(all.firstOrNull().orEmpty()) }
    val filtered = remember(selected, movies) {
        // Matching ignores case, so a chip also picks up movies whose genre differs from it only
        // in letter case.
        if (selected.isBlank()) emptyList() else movies.filter { movie -> movie.genres.any { it.equals(selected, ignoreCase = true) } }
    }
Column(Modifier.fillMaxSize().background(ToolBlack)) {
        // The subtitle shows the selected genre, a bullet and how many movies are in that genre.
        ToolHeader("Genres", if (selected.isBlank()) "No genres found." else "$selected \u2022 ${filtered.size} movies")
        LazyRow(contentPadding = PaddingValues(horizontal = 42.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Each genre string is unique after distinct(), so it can serve as the lazy item key.
            // Unlike the decade chips, a genre chip becomes selected only when clicked, not when
            // focused.
            items(all, key = { it }) { genre ->
                Box(
                    Modifier.padding(vertical = 2.dp).fan4kActivationFocus(genre == all.firstOrNull(), entryFocusRequester).fanGrowOnFocus(RoundedCornerShape(8.dp), genre == selected).clip(RoundedCornerShape(8.dp)).background(if (genre == selected) ToolRed else ToolPanel).fanResponsiveFocusBorder(focused = genre == selected, shape = RoundedCornerShape(8.dp)).combinedClickable(onClick = { selected = genre }).padding(horizontal = 13.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) { Text(genre, color = Color.White, fontWeight = FontWeight.Black, fontSize = 12.sp, maxLines = 1) }
            }
        }
        Spacer(Modifier.height(18.dp))
        // No entry requester is passed, so the grid's top-left poster gets a null requester.
        ToolMovieGrid(filtered, onMovieClick, Modifier.weight(1f), onClose)
    }
}

/**
 * Decade chips above a grid of the movies from the selected decade. Moving focus onto a chip is
 * enough to select it.
 */
@Composable
private fun DecadesToolPage(
    movies: List<MovieItem>,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    // Decades (1920 and later) that have at least one movie with a numeric year
    val decades = remember(movies) {
        // A year string is floored to its decade: "1987" becomes 1980, "1915" becomes 1910 and is
        // then filtered out, and a non-numeric year such as "unknown" is dropped.
        movies.mapNotNull { it.year.toIntOrNull() }
            .map { year -> (year / 10) * 10 }
            .filter { it >= 1920 }
            .distinct()
            .sorted()
    }
    // Starts on the most recent decade and resets whenever the decade list changes. 0 marks that
    // there are no decades at all.
    var selectedDecade by remember(decades) { mutableStateOf(decades.lastOrNull() ?: 0) }
    val decadeMovies = remember(selectedDecade, movies) {
        // A year that does not parse maps to -1, so such movies never fall into a real decade.
        movies.filter { (it.year.toIntOrNull()?.div(10)?.times(10) ?: -1) == selectedDecade }
    }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        // 0 is the marker set above for an empty decade list.
        ToolHeader("Decades", if (selectedDecade == 0) "No dated movies found." else "${selectedDecade}s \u2022 ${decadeMovies.size} movies")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            items(decades, key = { it }) { decade ->
                val selected = decade == selectedDecade
                val shape = RoundedCornerShape(999.dp)
                // Keyed on the decade, so each chip keeps its own focus flag as the row scrolls.
                var focused by remember(decade) { mutableStateOf(false) }
                Surface(
                    onClick = { selectedDecade = decade },
                    modifier = Modifier
                        .then(
                            if (decade == decades.firstOrNull()) {
                                // Pressing Up from the first chip moves focus to the caller's
                                // entry requester.
                                Modifier.focusProperties {
                                    up = entryFocusRequester
                                }
                            } else {
                                Modifier
                            }
                        )
                        .onFocusChanged {
                            focused = it.isFocused
                            // Focusing a chip also selects its decade, so moving along the row
                            // with the D-pad updates the grid without a click.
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
            onExitLeft = onClose
        )
    }
}

/**
 * Two random movies shown side by side as large posters. They are reshuffled only when the list
 * changes.
 */
@Composable
private fun DoubleFeaturePage(movies: List<MovieItem>, onMovieClick: (MovieItem) -> Unit) {
    val picks = remember(movies) { movies.shuffled().take(2) }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader("Double Feature", "Two movies picked from your FanFlix library.")
        // Shows no posters when the library has fewer than two movies; only the header is drawn.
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

@Composable
private fun OnThisDayPage(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
) {
    // The date is captured once, so the page keeps the same day even if midnight passes while it
    // is open.
    val date = remember { LocalDate.now() }
    // Month and day as "MM-dd", matched against the same slice of the premiere date.
    val monthDay = "%02d-%02d".format(Locale.ROOT, date.monthValue, date.dayOfMonth)
    val selected = remember(movies, monthDay) {
        // Takes characters 5 to 9 of a "yyyy-MM-dd" style date, so "1999-03-07T00:00" yields
        // "03-07". Dates shorter than ten characters are skipped. The sort compares year strings,
        // which gives chronological order for four-digit years.
        movies.filter { movie -> movie.premiereDate.length >= 10 && movie.premiereDate.substring(5, 10) == monthDay }
            .sortedBy { movie -> movie.year }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ToolBlack),
    ) {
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
    val picks = remember(movies) {
        // A missing community rating counts as 0, so unrated movies never reach the liked list. Up
        // to 14 movies rated at least 6.5 are picked at random.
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

@Composable
private fun SixDegreesLanding(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
) {
    // Up to 14 random movies, reshuffled only when the list changes.
    val picks = remember(movies) { movies.shuffled().take(14) }
    Column(Modifier.fillMaxSize().background(ToolBlack)) {
        ToolHeader(
            "Six Degrees",
            "Actor-path finder is the next rail feature; these movies are ready as starting points.",
        )
        ToolMovieGrid(picks, onMovieClick, Modifier.weight(1f))
    }
}

/**
 * Focusable text chip that turns gold with black semibold text while focused. Its focus flag is
 * local state updated by onFocusChanged.
 */
@Composable
fun ToolChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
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

/**
 * Vertical list of poster rows. Only the top-left poster receives the entry requester, and only
 * first-column posters receive the left-exit action.
 */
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
    // The caller's modifier, usually weight(1f), comes first so the grid takes the remaining
    // height before it fills the width.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        items(rows) { row ->
            val rowIndex = rows.indexOf(row)
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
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

// Poster card for a tool rail: the artwork, its title and a year link, with focus handling.
@Composable
internal fun ToolPosterCard(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit,
    firstInRow: Boolean = false,
    onExitLeft: () -> Unit = {},
    entryFocusRequester: FocusRequester? = null
) {
    // Set by onFocusChanged and read below to draw the highlight overlay.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(112.dp)) {
        // Whole card is a focusable clickable.
        Box(
            modifier = Modifier
                .then(if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier)
                .size(width = 112.dp, height = 168.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ToolPanel)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { ev ->
                    if (firstInRow && ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionLeft) {
                        onExitLeft()
                        true
                    } else false
                }
                .clickable { onMovieClick(item) }
                .focusable()
        ) {
            // Un-cropped poster.
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // A 14% white wash over the artwork marks the focused card.
            if (focused) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.14f)))
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = item.title,
            color = Color.White,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        TriviaYearLink(item, ToolMuted, 11.sp)
    }
}

/**
 * Larger 230 by 345 poster used for each Double Feature pick. It has the same focus overlay and
 * click handling as the smaller card, with no left-exit handling.
 */
@Composable
private fun FeaturePoster(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.width(260.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(width = 230.dp, height = 345.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ToolPanel)
                .onFocusChanged { isFocused = it.isFocused }
                .clickable { onMovieClick(item) }
                .focusable(),
            contentAlignment = Alignment.TopStart
        ) {
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // Same translucent highlight as the small card, drawn only while this poster is
            // focused.
            if (isFocused) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.14f)))
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(item.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        TriviaYearLink(item, ToolMuted, 13.sp)
    }
}
