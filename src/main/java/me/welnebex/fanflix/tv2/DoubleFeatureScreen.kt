/*
 * Builds a TV page that pairs two movies from a list into a double feature and lets the user open
 * either one or ask for another pair. The page composable derives an integer seed and passes it,
 * with the movie list, to chooseDoubleFeaturePair. It then renders the chosen pair with two movie
 * cards, a runtime total and three buttons. The seed is the only state the page changes: the
 * reroll button replaces it, which invalidates the remembered pair and forces a new choice. The
 * private colour constants at the end are used by all three composables.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

@Composable
fun DoubleFeaturePageV2(
    movies: List<MovieItem>,
    refreshToken: Long,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit,
) {
    // The seed is re-created whenever refreshToken changes, mixing the current nanoTime with the
    // token; Long.hashCode folds the 64-bit result into an Int.
    var seed by remember(refreshToken) { mutableIntStateOf((System.nanoTime() xor refreshToken).hashCode()) }
    // The pair is recomputed only when movies, seed or refreshToken change, so recomposition alone
    // never reshuffles the pair; it is null when chooseDoubleFeaturePair finds no pair.
    val pair = remember(movies, seed, refreshToken) { chooseDoubleFeaturePair(movies, seed) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DfBlack)
            .padding(horizontal = 34.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = "FANFLIX PRESENTS",
                    color = DfGold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Tonight's Double Feature",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "2 movies. 1 night. FanFlix made the match.",
                    color = DfMuted,
                    fontSize = 13.sp,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        if (pair == null) {
            Text(
                text = "FanFlix could not build a pair.",
                color = DfMuted,
                fontSize = 16.sp,
            )
        } else {
            Text(
                text = pair.reason,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DfMovieCard(pair.first, "FIRST FEATURE", onMovieClick)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "+",
                        color = DfGold,
                        fontSize = 34.sp,
                    )
                    Text(
                        text = "THEN",
                        color = DfMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                DfMovieCard(pair.second, "SECOND FEATURE", onMovieClick)
            }
            Spacer(Modifier.height(8.dp))
            // Unknown runtimes are dropped before summing; for example 95 and 130 give 225, shown
            // as 3h 45m, and if both are null the sum is 0 and the line is hidden.
            val combinedMinutes = listOfNotNull(pair.first.runtimeMinutes, pair.second.runtimeMinutes).sum()
            if (combinedMinutes > 0) {
                Text(
                    text = "TOTAL RUNTIME  ${combinedMinutes / 60}h ${combinedMinutes % 60}m",
                    color = DfMuted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Assigning a new random seed changes a key of the remembered pair, so a different
                // pair is chosen without a new refreshToken; the caller's entry focus requester
                // lands on this button.
                DfButton(
                    label = "PICK ANOTHER PAIR",
                    primary = false,
                    modifier = Modifier.focusRequester(entryFocusRequester),
                ) { seed = Random.nextInt() }
                DfButton(
                    label = "OPEN FIRST",
                    primary = false,
                ) { onMovieClick(pair.first) }
                DfButton(
                    label = "OPEN SECOND",
                    primary = true,
                ) { onMovieClick(pair.second) }
            }
        }
    }
}

/**
 * Returns null when there are fewer than two movies or no movie with a different id; otherwise it
 * picks a seed movie, scores every other movie against it and draws one of the best six.
 */
private fun chooseDoubleFeaturePair(movies: List<MovieItem>, seed: Int): DoubleFeaturePair? {
    if (movies.size < 2) return null
    // Seed-dependent ordering so each seed yields a stable but different pick
    val shuffled = movies.sortedBy { (it.id + seed).hashCode() }
    // floorMod keeps the index in range for negative seeds; for example, a seed of -7 with 5
    // movies gives index 3.
    val seedMovie = shuffled[Math.floorMod(seed, shuffled.size)]
    // Score is 4 per shared genre (case-insensitive), plus 2 when both years parse and lie within
    // 12 years, plus 1 for a rating of at least 6.5; for example, two shared genres, 2001 against
    // 2010, and a rating of 7.0 give 8+2+1 = 11.
    val candidates = shuffled
        .filterNot { it.id == seedMovie.id }
        .map { candidate ->
            val sharedGenres = seedMovie.genres
                .map { it.lowercase(Locale.ROOT) }
                .intersect(candidate.genres.map { it.lowercase(Locale.ROOT) }.toSet())
                .size
            // A year that is blank or not numeric parses to null and earns no year points.
            val seedYear = seedMovie.year.toIntOrNull()
            val candidateYear = candidate.year.toIntOrNull()
            val yearScore = if (seedYear != null && candidateYear != null && abs(seedYear - candidateYear) <= 12) 2 else 0
            // A missing rating counts as 0 and so never earns the rating point.
            val ratingScore = if ((candidate.communityRating ?: 0f) >= 6.5f) 1 else 0
            // Shared genres weigh most, then release-year proximity, then rating
            candidate to ((sharedGenres * 4) + yearScore + ratingScore)
        }
        .sortedByDescending { it.second }
    // sortedByDescending is stable, so tied scores keep the seed-dependent shuffled order inside
    // the top six.
    val topMatches = candidates.take(6)
    // This is empty only when every movie shares the seed movie's id.
    if (topMatches.isEmpty()) return null
    // A second seed-derived index chooses among the top matches; for example, seed 3 with six
    // matches gives 100 mod 6 = 4, the fifth best. Int overflow in seed * 31 wraps, and floorMod
    // still returns a valid index.
    val otherMovie = topMatches[Math.floorMod((seed * 31) + 7, topMatches.size)].first
    // Shared genres are taken in the seed movie's order and keep its casing.
    val sharedGenre = seedMovie.genres.firstOrNull { genre ->
        otherMovie.genres.any { it.equals(genre, ignoreCase = true) }
    }
    val reason = when {
        // Lists at most two shared genres joined by a slash, for example "A Drama / Thriller
        // pairing with a similar mood."
        sharedGenre != null -> "A ${seedMovie.genres.filter { g -> otherMovie.genres.any { it.equals(g, ignoreCase = true) } }.take(2).joinToString(" / ")} pairing with a similar mood."
        // Without a shared genre, this message only needs both year strings to be non-blank; they
        // do not have to be numeric.
        seedMovie.year.isNotBlank() && otherMovie.year.isNotBlank() -> "Two different picks from the vault that should play well back-to-back."
        else -> "A fresh FanFlix pairing for tonight."
    }
    return DoubleFeaturePair(seedMovie, otherMovie, reason)
}

/**
 * Shows a labelled poster, the title cut to one line with an ellipsis, and a year and runtime row,
 * all inside a fixed 190 dp column.
 */
@Composable
private fun DfMovieCard(item: MovieItem, label: String, onMovieClick: (MovieItem) -> Unit) {
    Column(
        modifier = Modifier.width(190.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = DfGold,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(5.dp))
        // The poster is 126 by 189 dp, a 2:3 frame with ContentScale.Fit. It is both clickable and
        // focusable so a D-pad can reach it, and selecting it passes this item to onMovieClick.
        AsyncImage(
            model = item.posterUrl,
            contentDescription = item.title,
            modifier = Modifier
                .size(126.dp, 189.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(DfPanel)
                .clickable { onMovieClick(item) }
                .focusable(),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = item.title,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TriviaYearLink(item, DfGold, 11.sp)
            // The runtime row appears only when runtime is known, and the bullet separator only
            // when a non-blank year comes before it.
            item.runtimeMinutes?.let {
                if (item.year.isNotBlank()) {
                    Text(
                        text = "•",
                        color = DfMuted,
                        fontSize = 11.sp,
                    )
                }
                Text(
                    text = "$it min",
                    color = DfGold,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * A pill-shaped button whose own focus state swaps the grey background for gold and the white text
 * for black.
 */
@Composable
private fun DfButton(
    label: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused) DfGold else Color(0xFF24262C))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .focusable()
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (focused) Color.Black else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shared palette: near-black page background, dark poster placeholder, gold accents and focus
 * colour, and muted grey secondary text.
 */
private val DfBlack = Color(0xFF08090B)
private val DfPanel = Color(0xFF171313)
private val DfGold = Color(0xFFD6B650)
private val DfMuted = Color(0xFF9EA1A8)
