/*
 * Shows a TV library page: a grid of movie posters or collection cards, or a centered status
 * message while there is no list to show. LibraryPage and CollectionsPage choose between the
 * status box and a grid. Each grid splits its items into rows of five inside a LazyColumn, below a
 * header that shows the item count. Each card tracks its own focus to dim or reveal its poster.
 * D-pad handling is shared with the caller through two parameters: the caller's entry
 * FocusRequester is attached only to the very first card, and Left presses on that card go to
 * onExitLeft.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * The status message appears only while movies is null, so once a list has arrived the grid stays
 * visible even when loading is true or an error is set. For example, loading=true with ten cached
 * movies still shows the grid.
 */
@Composable
fun LibraryPage(
    title: String,
    movies: List<MovieItem>?,
    loading: Boolean,
    error: String?,
    onMovieClick: (MovieItem) -> Unit,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    // Loading is checked before error, so if both are set and there is no list yet, the loading
    // message is shown.
    when {
        loading && movies == null -> LibraryStatus("Loading $title...")
        // When the else branch runs with movies still null (not loading, no error), orEmpty()
        // produces an empty grid whose header reads "0 titles".
        error != null && movies == null -> LibraryStatus(error)
        else -> MovieGrid(title, movies.orEmpty(), onMovieClick, entryFocusRequester, onExitLeft)
    }
}

/**
 * Uses the same choice rules as LibraryPage, with a fixed loading label.
 */
@Composable
fun CollectionsPage(
    collections: List<CollectionItem>?,
    loading: Boolean,
    error: String?,
    onCollectionClick: (CollectionItem) -> Unit,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    when {
        loading && collections == null -> LibraryStatus("Loading Collections...")
        error != null && collections == null -> LibraryStatus(error)
        else -> CollectionGrid(collections.orEmpty(), onCollectionClick, entryFocusRequester, onExitLeft)
    }
}

@Composable
private fun LibraryStatus(message: String) {
    // Fills the whole page, so the message replaces the grid entirely rather than sitting above
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LibraryPageBlack),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = LibraryMuted,
            fontSize = 18.sp,
        )
    }
}

/**
 * With 12 movies, chunked(5) gives rows of 5, 5 and 2. The last card of each row, including the
 * short final row, is marked isLastInRow.
 */
@Composable
private fun MovieGrid(
    title: String,
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    // Rows of five posters each
    val chunks = movies.chunked(5)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 42.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // The header is its own lazy item, so the poster rows start at LazyColumn index 1.
        item {
            Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("${movies.size} titles", color = LibraryMuted, fontSize = 14.sp)
        }
        // Despite its name, isFirstInRow is true only for the first card of the first row. So only
        // that card forwards Left to onExitLeft and receives entryFocusRequester; Left on the
        // first card of any other row uses normal focus search.
        itemsIndexed(chunks) { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(17.dp)) {
                row.forEachIndexed { index, movie ->
                    LibraryPosterCard(
                        item = movie,
                        onMovieClick = onMovieClick,
                        isFirstInRow = index == 0 && rowIndex == 0,
                        isLastInRow = index == row.size - 1,
                        entryFocusRequester = if (index == 0 && rowIndex == 0) entryFocusRequester else null,
                        onExitLeft = onExitLeft,
                    )
                }
            }
        }
        // The trailing spacer adds room below the last row, beyond the 28dp content padding.
        item {
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Mirrors MovieGrid, with the fixed heading "Collections" and CollectionCard in place of poster
 * cards.
 */
@Composable
private fun CollectionGrid(
    collections: List<CollectionItem>,
    onCollectionClick: (CollectionItem) -> Unit,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    // Rows of five cards each
    val chunks = collections.chunked(5)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 42.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item {
            Text("Collections", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("${collections.size} collections", color = LibraryMuted, fontSize = 14.sp)
        }
        itemsIndexed(chunks) { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(17.dp)) {
                // Uses the same first-card and last-card rules as the movie grid, so focus behaves
                // the same on both pages.
                row.forEachIndexed { index, collection ->
                    CollectionCard(
                        item = collection,
                        onCollectionClick = onCollectionClick,
                        isFirstInRow = index == 0 && rowIndex == 0,
                        isLastInRow = index == row.size - 1,
                        entryFocusRequester = if (index == 0 && rowIndex == 0) entryFocusRequester else null,
                        onExitLeft = onExitLeft,
                    )
                }
            }
        }
        item {
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * The focusRequester is placed before focusable in the chain, so requesting the caller's entry
 * focus lands on this card's own focus target. Clicking or pressing the card calls onMovieClick
 * with this item.
 */
@Composable
internal fun LibraryPosterCard(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit,
    isFirstInRow: Boolean = false,
    isLastInRow: Boolean = false,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    // Each card keeps its own remembered focus flag and starts unfocused, so every poster is
    // dimmed until focus reaches it.
    var isFocused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(148.dp)) {
        // The handler returns onExitLeft's result. The default returns false, which lets the key
        // continue to normal focus search. Only KeyDown is checked, so the matching KeyUp is never
        // consumed here.
        Box(
            modifier = Modifier
                .then(if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier)
                .size(148.dp, 210.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(LibraryPanelBlack)
                .onFocusChanged { isFocused = it.isFocused }
                // Left on the first card hands focus back to the caller
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && isFirstInRow) onExitLeft() else false
                }
                // Keep focus from leaving the row to the right
                .focusProperties {
                    // Cancel stops focus from moving right off the last card of a row, including a
                    // short final row, so it does not wrap into the next row.
                    if (isLastInRow) right = FocusRequester.Cancel
                }
                .clickable { onMovieClick(item) }
                .focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fit keeps the whole poster visible; any area the image does not cover shows the
            // panel background through the clip.
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Dim the poster unless it has focus
            if (!isFocused) {
                // This overlay is declared after the image, so it draws on top of it; removing it
                // on focus is the only focus highlight.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.72f)),
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        // Long titles are cut to one line with an ellipsis, so every card keeps the same height.
        Text(
            item.title,
            color = Color.White,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        TriviaYearLink(item, LibraryMuted, 12.sp)
    }
}

/**
 * Has the same focus, key and dimming behaviour as LibraryPosterCard, but shows no line below the
 * title.
 */
@Composable
internal fun CollectionCard(
    item: CollectionItem,
    onCollectionClick: (CollectionItem) -> Unit,
    isFirstInRow: Boolean = false,
    isLastInRow: Boolean = false,
    entryFocusRequester: FocusRequester? = null,
    onExitLeft: () -> Boolean = { false },
) {
    // Each card has its own focus flag, separate from every other card.
    var isFocused by remember { mutableStateOf(false) }
    Column(modifier = Modifier.width(148.dp)) {
        Box(
            modifier = Modifier
                .then(if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier)
                .size(148.dp, 210.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(LibraryPanelBlack)
                .onFocusChanged { isFocused = it.isFocused }
                // Left on the first card hands focus back to the caller
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && isFirstInRow) onExitLeft() else false
                }
                // Keep focus from leaving the row to the right
                .focusProperties {
                    // Stops Right on the last card of each row, the same as on poster cards.
                    if (isLastInRow) right = FocusRequester.Cancel
                }
                .clickable { onCollectionClick(item) }
                .focusable(),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Dim the poster unless it has focus
            if (!isFocused) {
                // A black overlay at 0.72 alpha darkens the collection image until the card gains
                // focus.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.72f)),
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(
            item.title,
            color = Color.White,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Page background behind the status message.
 */
private val LibraryPageBlack = Color(0xFF08090B)
/**
 * Card panel colour, visible around posters drawn with ContentScale.Fit.
 */
private val LibraryPanelBlack = Color(0xFF111318)
/**
 * Muted text colour, used for the status message and the count lines.
 */
private val LibraryMuted = Color(0xFFB6B7BC)
