/*
 * Shows one movie's detail page for a TV remote: a cropped backdrop under a dark gradient, the
 * poster, and a scrollable column of title, metadata, action buttons, credits and overview.
 * MovieDetailScreen owns the Woke-O-Matic state. It fills that state from the repository, calling
 * loadWoke when the movie changes and scanWoke each time the meter is pressed. WokeMeter only
 * renders that state and reports presses, and the other actions go straight to the caller's
 * callbacks. Director chips and cast cards take focus only for members with a non-blank id, and
 * focus entering the cast row is steered to its first card.
 */
package me.welnebex.fanflix.tv2

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The favorite, watchlist and resume labels read straight from movie, so they change only when the
 * caller passes an updated MovieItem after the toggle callbacks run.
 */
@Composable
fun MovieDetailScreen(
    movie: MovieItem,
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onTrailer: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onWatchlistToggle: () -> Unit,
    onActorClick: (CastMember) -> Unit,
    onDirectorClick: (CastMember) -> Unit,
    repository: FanFlixRepository,
) {
    // The system Back press is routed to onBack while this screen is in composition, matching the
    // hint text at the bottom.
    BackHandler(onBack = onBack)

    // Keyed on movie.id, so all four values start over when another movie is shown; wokeLoading
    // starts true so the meter reads "Checking..." on the first frame, before the load effect has
    // run.
    var woke by remember(movie.id) { mutableStateOf<WokeResult?>(null) }
    var wokeLoading by remember(movie.id) { mutableStateOf(true) }
    var wokeError by remember(movie.id) { mutableStateOf<String?>(null) }
    // Counter that triggers scans: 0 means no scan was asked for, and every press of the meter
    // raises it by one, which changes the key of the second LaunchedEffect and launches a fresh
    // scanWoke.
    var scanRequest by remember(movie.id) { mutableStateOf(0) }

    // Runs once per movie id; a new id cancels the running load and starts another. The finally
    // block clears the loading flag whether the call returned or threw, so the meter cannot stay
    // on "Checking..." after a failure.
    LaunchedEffect(movie.id) {
        wokeLoading = true
        wokeError = null
        try {
            woke = repository.loadWoke(movie)
        } catch (e: Exception) {
            // Only whether an error exists is shown: WokeMeter prints "Unavailable" and never
            // displays this message text.
            wokeError = e.message ?: "Woke-O-Matic unavailable"
        } finally {
            wokeLoading = false
        }
    }

    // Because scanRequest is reset to 0 when the movie changes, the key changes then too, which
    // cancels any scan still running for the old movie and lands on the early return below.
    LaunchedEffect(scanRequest) {
        // Skips the initial composition, where the counter is 0, so no scan happens until the user
        // presses the meter.
        if (scanRequest <= 0) return@LaunchedEffect
        wokeLoading = true
        wokeError = null
        try {
            woke = repository.scanWoke(movie)
        } catch (e: Exception) {
            wokeError = e.message ?: "Woke-O-Matic scan failed"
        } finally {
            wokeLoading = false
        }
    }

    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF08090B)),
    ) {
        // Layers stack in order inside the Box: backdrop first, then the gradient over it, then
        // the content row on top.
        AsyncImage(
            model = movie.backdropUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Horizontal scrim that is darkest at the left edge, where the text column sits, and thins
        // toward the right so the backdrop stays visible there.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xF208090B),
                            Color(0xD908090B),
                            Color(0x8A08090B),
                            Color(0x3308090B),
                        ),
                    ),
                ),
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 60.dp, top = 40.dp, end = 64.dp, bottom = 38.dp),
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Fixed 216 by 324 dp frame, a 2:3 box; Fit keeps the whole poster visible inside it
            // rather than cropping.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.title,
                modifier = Modifier
                    .size(width = 216.dp, height = 324.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit,
            )

            // Takes the width the poster leaves; the bottom padding comes after verticalScroll so
            // it sits inside the scrolled content and is reached only when scrolled to the end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
                    .padding(bottom = 28.dp),
            ) {
                Text(
                    movie.title,
                    color = Color.White,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                if (movie.tagline.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        movie.tagline,
                        color = Color(0xFFD6B650),
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // Collects only the parts that are present and joins them with a spaced bullet.
                // For example year "2019", rating "PG-13", runtime 118, community 7.26 and critic
                // 85.0 give "2019  •  PG-13  •  118 min  •  ★ 7.3  •  Critic 85%"; with none
                // present the string is empty and the block below is skipped.
                val meta = buildList {
                    if (movie.year.isNotBlank()) add(movie.year)
                    if (movie.officialRating.isNotBlank()) add(movie.officialRating)
                    movie.runtimeMinutes?.let { add("$it min") }
                    movie.communityRating?.let { add("★ %.1f".format(it)) }
                    movie.criticRating?.let { add("Critic %.0f%%".format(it)) }
                }.joinToString("  •  ")

                if (meta.isNotBlank()) {
                    Text(meta, color = Color(0xFFB6B7BC), fontSize = 15.sp)
                    Spacer(Modifier.height(14.dp))
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label switches to Resume when the movie has any saved position, that is
                    // resumeTicks above zero; either way the same onPlay callback runs.
                    DetailActionButton(
                        label = if (movie.resumeTicks > 0) "Resume" else "Play",
                        primary = true,
                        onClick = onPlay,
                    )
                    DetailActionButton("Trailer", onClick = onTrailer)
                    DetailActionButton(
                        label = if (movie.isFavorite) "★ Favorite" else "☆ Favorite",
                        onClick = onFavoriteToggle,
                    )
                    DetailActionButton(
                        label = if (movie.isWatchlisted) "✓ Watchlist" else "+ Watchlist",
                        onClick = onWatchlistToggle,
                    )
                    // The meter gets its state read-only; its only way back is onScan, which bumps
                    // scanRequest.
                    WokeMeter(
                        result = woke,
                        loading = wokeLoading,
                        error = wokeError,
                        onScan = { scanRequest += 1 },
                    )
                }

                Spacer(Modifier.height(12.dp))

                // At most the first four genres are shown, joined by slashes, followed by the
                // studio when present; an empty list hides the line.
                val genreMeta = buildList {
                    if (movie.genres.isNotEmpty()) add(movie.genres.take(4).joinToString(" / "))
                    if (movie.studio.isNotBlank()) add(movie.studio)
                }
                if (genreMeta.isNotEmpty()) {
                    Text(
                        genreMeta.joinToString("   •   "),
                        color = Color(0xFFD7D8DC),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Structured director credits win and become focusable buttons; only when there
                // are none does the plain director string appear as static text.
                if (movie.directorMembers.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Director",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each director's id, or the name when the id is blank, is the lazy-list
                        // key, so those values must be distinct within the list.
                        items(movie.directorMembers, key = { it.id.ifBlank { it.name } }) { director ->
                            DirectorCreditButton(
                                member = director,
                                onClick = { onDirectorClick(director) },
                            )
                        }
                    }
                } else if (movie.director.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Director: ${movie.director}",
                        color = Color(0xFFD7D8DC),
                        fontSize = 13.sp,
                    )
                }

                Spacer(Modifier.height(10.dp))

                if (movie.overview.isNotBlank()) {
                    // Font size and line height shrink in steps as the overview gets longer, so
                    // long text fits the column. For example a 700-character overview is over 650
                    // but not over 900, so it gets 13 sp on 17 sp lines; 400 characters or fewer
                    // get 15 on 20.
                    val overviewLength = movie.overview.length
                    val overviewSize = when {
                        overviewLength > 1_200 -> 11.sp
                        overviewLength > 900 -> 12.sp
                        overviewLength > 650 -> 13.sp
                        overviewLength > 400 -> 14.sp
                        else -> 15.sp
                    }
                    val overviewLineHeight = when {
                        overviewLength > 1_200 -> 15.sp
                        overviewLength > 900 -> 16.sp
                        overviewLength > 650 -> 17.sp
                        overviewLength > 400 -> 19.sp
                        else -> 20.sp
                    }
                    Text(
                        movie.overview,
                        color = Color(0xFFF1F1F2),
                        fontSize = overviewSize,
                        lineHeight = overviewLineHeight,
                    )
                }

                // ── Cast row ──
                if (movie.castMembers.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Cast",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.weight(1f))
                        // The count is the full castMembers size, not the number of cards that fit
                        // on screen.
                        Text(
                            "${movie.castMembers.size} people  •  scroll right for the full cast",
                            color = Color(0xFF9DA1AA),
                            fontSize = 11.sp,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Both values are keyed on movie.id, so a new movie gets a fresh requester and
                    // starts with the row marked unfocused.
                    val firstCastFocusRequester = remember(movie.id) { FocusRequester() }
                    var castRowFocused by remember(movie.id) { mutableStateOf(false) }
                    val castListState = rememberLazyListState()
                    val castScope = rememberCoroutineScope()
                    LazyRow(
                        state = castListState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(190.dp)
                            .onFocusChanged { state ->
                                // Entering the row moves focus to the first card. The row scrolls
                                // back to it first: a card scrolled out of view is not composed.
                                if (state.hasFocus && !castRowFocused) {
                                    castScope.launch { castListState.scrollToItem(0); firstCastFocusRequester.requestFocus() }
                                }
                                // Recorded after the check, so only the move from outside to
                                // inside triggers the jump; moving between cards keeps hasFocus
                                // true and leaves focus where the user put it.
                                castRowFocused = state.hasFocus
                            },
                        contentPadding = PaddingValues(start = 0.dp, end = 28.dp, top = 0.dp, bottom = 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only the card at index 0 gets the requester used by the focus jump
                        // above; keys follow the same id-or-name rule as the director row.
                        itemsIndexed(
                            movie.castMembers,
                            key = { _, m -> m.id.ifBlank { m.name } },
                        ) { index, m ->
                            CastMemberCard(
                                member = m,
                                onClick = { onActorClick(m) },
                                requester = if (index == 0) firstCastFocusRequester else null,
                            )
                        }
                    }
                } else if (movie.cast.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "Cast",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(5.dp))
                    // Fallback when only plain names exist: all names on one bulleted line, cut to
                    // two lines with an ellipsis.
                    Text(
                        movie.cast.joinToString("   •   "),
                        color = Color(0xFFB6B7BC),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(14.dp))
                Text("BACK to return", color = Color(0xFF8A8D95), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Rounded pill whose fill and text colors swap while it has focus, giving the remote a visible
 * cursor.
 */
@Composable
private fun DetailActionButton(
    label: String,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here: clip comes first so the background is rounded, onFocusChanged
    // sits before focusable so it sees that element's focus, and padding is last so the fill
    // covers it.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (focused) Color(0xFFD6B650) else Color(0xCC30343D),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (focused) Color.Black else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Round gauge plus label that renders the state held by MovieDetailScreen and calls onScan when
 * pressed.
 */
@Composable
private fun WokeMeter(
    result: WokeResult?,
    loading: Boolean,
    error: String?,
    onScan: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Without a result the score falls back to 0.0 and analyzed is false, so the ring stays empty
    // and shows "W".
    val overall = result?.overall ?: 0.0
    val analyzed = result?.analyzed == true
    // Pressing and focusing are both disabled while loading and once a result is analyzed. A movie
    // can therefore be scanned until it has a result but not again afterward. After an error, with
    // loading false, it can be pressed to retry.
    val enabled = !loading && !analyzed

    Box(
        modifier = Modifier
            .width(220.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFFD6B650) else Color(0xCC30343D))
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onScan)
            .focusable(enabled = enabled)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(34.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = if (focused) Color(0xFFB8BBC2) else Color(0xFF5A606B),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                    if (analyzed) {
                        // Starts at 12 o'clock (-90 degrees) and sweeps 36 degrees per point with
                        // the score clamped to 0..10, so 7.5 draws 270 degrees and anything at 10
                        // or above draws the full circle.
                        drawArc(
                            color = Color(0xFFD6B650),
                            startAngle = -90f,
                            sweepAngle = (overall.coerceIn(0.0, 10.0) * 36.0).toFloat(),
                            useCenter = false,
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }
                Text(
                    if (analyzed) "%.1f".format(overall) else "W",
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Woke-O-Matic",
                    color = if (focused) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Order decides which state wins: loading hides an error, and an error hides an
                // analyzed result. An analyzed result with a blank or missing label falls back to
                // "Analyzed".
                Text(
                    when {
                        loading -> "Checking..."
                        error != null -> "Unavailable"
                        analyzed -> result?.label?.takeIf { it.isNotBlank() } ?: "Analyzed"
                        else -> "Press to scan"
                    },
                    color = when {
                        focused -> Color(0xFF363941)
                        analyzed -> Color(0xFFD6B650)
                        else -> Color(0xFFB6B7BC)
                    },
                    fontSize = 10.sp,
                    fontWeight = if (analyzed) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Name chip for one director; members with a blank id are drawn but cannot take focus or be
 * clicked, so the remote passes over them.
 */
@Composable
internal fun DirectorCreditButton(
    member: CastMember,
    onClick: () -> Unit,
) {
    // Keyed on id and name, so a reused slot showing another member starts unfocused.
    var focused by remember(member.id, member.name) { mutableStateOf(false) }
    val enabled = member.id.isNotBlank()
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused) Color(0xFFD6B650) else Color.White.copy(alpha = 0.08f))
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .focusable(enabled = enabled)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            member.name,
            color = if (focused) Color.Black else Color(0xFFD6B650),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Cast tile with a photo, name and role; the optional requester lets the parent move focus to it.
 */
@Composable
internal fun CastMemberCard(
    member: CastMember,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
) {
    // Up to two initials from the name's words. Splitting on single spaces leaves empty pieces
    // where spaces repeat, and the filter drops them so first() always has a character. "mary  ann
    // lee" gives "MA", and a blank name gives an empty string.
    val initials = member.name
        .split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
    val imageModifier = Modifier
        .size(width = 100.dp, height = 132.dp)
        .clip(RoundedCornerShape(6.dp))
    // Same rule as the director chip: without an id the card is neither focusable nor clickable.
    val enabled = member.id.isNotBlank()
    var focused by remember(member.id, member.name) { mutableStateOf(false) }
    // The requester is attached ahead of focusable so requestFocus from the cast row reaches this
    // card's focus target; cards without one get a plain Modifier.
    Column(
        modifier = Modifier
            .width(108.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color.White.copy(alpha = 0.14f) else Color.Transparent)
            .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .focusable(enabled = enabled)
            .padding(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = imageModifier.background(if (focused) Color(0xFFD6B650) else Color(0xFF262A31)),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are drawn first and the photo on top of them, so they show until an image
            // paints, and also when imageUrl is blank.
            Text(initials, color = Color(0xFFD6B650), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (member.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = member.imageUrl,
                    contentDescription = member.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Placed last in the Box so the light focus tint covers the photo too.
            if (focused) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.10f)))
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(
            member.name,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The role line is left out entirely when blank, so cards without a role are shorter.
        if (member.role.isNotBlank()) {
            Text(
                member.role,
                color = Color(0xFF9DA1AA),
                fontSize = 8.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
