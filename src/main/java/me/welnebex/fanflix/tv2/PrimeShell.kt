/*
 * Builds the TV shell's left navigation rail, its profile menu flyout and a rotating
 * featured-movie hero banner in Compose. FanFlixSideRail owns the rail's expand state, which
 * follows whichever RailButton reports focus through timed effects; every click first collapses
 * the rail and then runs the caller's action. RailButton passes Right key-downs to the caller's
 * onExitRight, and PrimeHero passes Left key-downs at its details button to onExitLeft, so the
 * screen can move focus between regions. PrimeHero keeps an index into its movie list that
 * advances every 8 seconds or on Left/Right, and swaps a failed backdrop image for the poster.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * ShellPanel and the flyout background carry partial alpha (0xDD, 0xF4), so whatever is drawn
 * behind them shows faintly through.
 */
private val ShellBlack = Color(0xFF08090B)
private val ShellPanel = Color(0xDD101319)
private val ShellMuted = Color(0xFFB6B7BC)
private val ShellGold = Color(0xFFD6B650)

@Composable
fun FanFlixSideRail(
    selectedNav: String,
    onMenu: () -> Unit,
    onHome: () -> Unit,
    onMovies: () -> Unit,
    onCollections: () -> Unit,
    onFavorites: () -> Unit,
    onWatchlist: () -> Unit,
    onSelect: (RailTool) -> Unit,
    onExitRight: () -> Boolean = { false },
    menuFocusRequester: FocusRequester? = null,
    forceCollapsed: Boolean = false,
) {
    // A null icon is only valid for the WOKE and ROULETTE entries, because RailButton draws custom
    // glyphs for those two and force-unwraps the icon for every other entry.
    val tools = listOf(
        RailEntry(null, "Woke-O-Matic", RailTool.WOKE),
        RailEntry(Icons.Filled.Category, "Genres", RailTool.GENRES),
        RailEntry(null, "Roulette", RailTool.ROULETTE),
        RailEntry(Icons.Filled.Schedule, "Decades", RailTool.DECADES),
        RailEntry(Icons.Filled.Share, "Six Degrees", RailTool.SIX_DEGREES),
        RailEntry(Icons.Filled.ConfirmationNumber, "Double Feature", RailTool.DOUBLE_FEATURE),
        RailEntry(Icons.Filled.Today, "On This Day", RailTool.ON_THIS_DAY),
        RailEntry(Icons.Filled.Movie, "Movie Night", RailTool.MOVIE_NIGHT),
    )
    // focusedRailItem holds the label of the focused rail item, or null. Labels act as focus keys,
    // so each rail label must be unique.
    var railExpanded by remember { mutableStateOf(false) }
    var focusedRailItem by remember { mutableStateOf<String?>(null) }
    // forceCollapsed wins at once, before the effect below clears railExpanded, so the rail
    // narrows in the same frame the flag turns on.
    val expanded = railExpanded && !forceCollapsed
    // The width animates between 58 dp collapsed and 190 dp expanded. The flyout offset and the
    // divider widths depend on these two values.
    val width by animateDpAsState(
        targetValue = if (expanded) 190.dp else 58.dp,
        label = "fanflixRailWidth",
    )

    // Clearing railExpanded here means the rail stays collapsed after forceCollapsed turns off
    // again, until focus moves and restarts the timer effect below.
    LaunchedEffect(forceCollapsed) {
        if (forceCollapsed) {
            railExpanded = false
        }
    }

    // Expand once focus has rested on the same rail item for 140 ms;
    // collapse 90 ms after focus has left the rail.
    LaunchedEffect(focusedRailItem) {
        // The effect restarts whenever focusedRailItem changes, which cancels the pending delay.
        // Moving from Home to Search goes Home → null → Search, so the 90 ms collapse is cancelled
        // before it fires and the rail stays open.
        val item = focusedRailItem
        if (item != null) {
            // While the rail is forced collapsed, focus landing on it never schedules an
            // expansion.
            if (forceCollapsed) return@LaunchedEffect
            delay(140)
            // The label is checked again after the delay, so the rail only expands if focus is
            // still on the item that started the wait.
            if (focusedRailItem == item) railExpanded = true
        } else {
            delay(90)
            if (focusedRailItem == null) railExpanded = false
        }
    }

    // A blur clears the state only if it belongs to the item now recorded. A late blur from the
    // previous item therefore cannot wipe out the newly focused one.
    fun updateRailFocus(label: String, focused: Boolean) {
        if (focused) {
            focusedRailItem = label
        } else if (focusedRailItem == label) {
            focusedRailItem = null
        }
    }

    // Both flags are reset before the action runs, so the rail collapses at once instead of
    // waiting out the 90 ms timer.
    fun leaveRail(action: () -> Unit) {
        focusedRailItem = null
        railExpanded = false
        action()
    }

    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(ShellPanel)
            .padding(horizontal = 5.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the Menu button takes menuFocusRequester, which gives callers a fixed focus entry
        // point into the rail. Search is reported through onSelect(RailTool.SEARCH) rather than a
        // dedicated callback.
        RailButton(Icons.Filled.Menu, "Menu", false, expanded, { updateRailFocus("Menu", it) }, { leaveRail(onMenu) }, onExitRight = onExitRight, focusRequester = menuFocusRequester)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.Home, "Home", selectedNav == "home", expanded, { updateRailFocus("Home", it) }, { leaveRail(onHome) }, onExitRight = onExitRight)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.Search, "Search", false, expanded, { updateRailFocus("Search", it) }, { leaveRail { onSelect(RailTool.SEARCH) } }, onExitRight = onExitRight)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.Videocam, "Movies", selectedNav == "movies", expanded, { updateRailFocus("Movies", it) }, { leaveRail(onMovies) }, onExitRight = onExitRight)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.VideoLibrary, "Collections", selectedNav == "collections", expanded, { updateRailFocus("Collections", it) }, { leaveRail(onCollections) }, onExitRight = onExitRight)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.Favorite, "Favorites", selectedNav == "favorites", expanded, { updateRailFocus("Favorites", it) }, { leaveRail(onFavorites) }, onExitRight = onExitRight)
        Spacer(Modifier.height(1.dp))
        RailButton(Icons.Filled.Bookmark, "Watchlist", selectedNav == "watchlist", expanded, { updateRailFocus("Watchlist", it) }, { leaveRail(onWatchlist) }, onExitRight = onExitRight)
        Spacer(Modifier.height(5.dp))
        // The divider follows the rail state: 164 dp wide when expanded, 26 dp when collapsed.
        Box(Modifier.padding(start = 7.dp).width(if (expanded) 164.dp else 26.dp).height(1.dp).background(Color.White.copy(alpha = 0.14f)))
        Spacer(Modifier.height(4.dp))
        // The woke and roulette flags are computed from each tool's RailTool value. They pick the
        // custom glyphs used in place of the null icons.
        tools.forEach { tool ->
            RailButton(
                icon = tool.icon,
                label = tool.label,
                selected = false,
                expanded = expanded,
                onFocusState = { updateRailFocus(tool.label, it) },
                onClick = { leaveRail { onSelect(tool.tool) } },
                woke = tool.tool == RailTool.WOKE,
                roulette = tool.tool == RailTool.ROULETTE,
                onExitRight = onExitRight,
            )
            // Every tool, including the last one, is followed by a 1 dp spacer.
            Spacer(Modifier.height(1.dp))
        }
    }
}

@Composable
private fun RailButton(
    icon: ImageVector?,
    label: String,
    selected: Boolean,
    expanded: Boolean,
    onFocusState: (Boolean) -> Unit,
    onClick: () -> Unit,
    woke: Boolean = false,
    roulette: Boolean = false,
    onExitRight: () -> Boolean = { false },
    focusRequester: FocusRequester? = null,
) {
    // The focus flag is remembered per label, so it resets to false if the same slot is reused
    // with a different label.
    var focused by remember(label) { mutableStateOf(false) }
    val tint = if (focused) Color.Black else Color.White
    // In the modifier chain, clip comes before background so the gold pill is rounded.
    // focusRequester and onFocusChanged come before focusable so they attach to this item's focus
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) ShellGold else Color.Transparent)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            // Focus state shows as a gold pill behind the item.
            .onFocusChanged {
                // The local flag drives the gold fill, black tint and bold label. The callback
                // reports the same change to the rail's expand logic.
                focused = it.isFocused
                onFocusState(it.isFocused)
            }
            // Right on key-down is handed to onExitRight, which decides whether to consume it.
            .onPreviewKeyEvent { ev ->
                ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionRight && onExitRight()
            }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A fixed 30 dp slot keeps the labels aligned whether the glyph is text, a canvas drawing
        // or a vector icon.
        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            when {
                // If both flags were set, woke would take precedence because `when` picks the
                // first match. The glyph is a small circled letter.
                woke -> Box(
                    modifier = Modifier.size(16.dp).border(1.5.dp, tint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("W", color = tint, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                // The roulette wheel is drawn in fractions of the canvas, so it scales with the 17
                // dp size.
                roulette -> Canvas(modifier = Modifier.size(17.dp)) {
                    // The stroke width is fixed in dp and converted to pixels, so line weight does
                    // not change with canvas size.
                    val stroke = 1.45.dp.toPx()
                    drawCircle(color = tint, style = Stroke(width = stroke))
                    // The hub radius is 0.11 of the smaller side. On the 17 dp canvas that is
                    // about 1.9 dp.
                    drawCircle(color = tint, radius = size.minDimension * 0.11f, style = Stroke(width = stroke))
                    fun spoke(x1: Float, y1: Float, x2: Float, y2: Float) {
                        drawLine(
                            color = tint,
                            start = Offset(size.width * x1, size.height * y1),
                            end = Offset(size.width * x2, size.height * y2),
                            strokeWidth = stroke,
                        )
                    }
                    // Each spoke runs from near the rim (0.08 or 0.92) to just outside the hub
                    // (0.39 or 0.61). The first four are the axes; the last four are diagonals
                    // from 0.2 to 0.42 and from 0.58 to 0.8.
                    spoke(.5f, .08f, .5f, .39f)
                    spoke(.5f, .61f, .5f, .92f)
                    spoke(.08f, .5f, .39f, .5f)
                    spoke(.61f, .5f, .92f, .5f)
                    spoke(.2f, .2f, .42f, .42f)
                    spoke(.58f, .58f, .8f, .8f)
                    spoke(.8f, .2f, .58f, .42f)
                    spoke(.42f, .58f, .2f, .8f)
                }
                else -> Icon(
                    imageVector = icon!!,
                    contentDescription = label,
                    modifier = Modifier.size(16.dp),
                    tint = tint,
                )
            }
        }
        // The label appears only when the rail is expanded and is cut to one ellipsized line, so
        // the collapsed rail shows icons only.
        if (expanded) {
            Text(
                label,
                modifier = Modifier.padding(start = 7.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * The flyout is a fixed list of actions under the user name. It requests no focus of its own, and
 * each button's click simply invokes the matching callback.
 */
@Composable
fun FanFlixMenuFlyout(
    userName: String,
    versionText: String,
    onClose: () -> Unit,
    onChangeAvatar: () -> Unit,
    onCheckUpdates: () -> Unit,
    onSwitchProfile: () -> Unit,
) {
    // The 58 dp offset equals the collapsed rail width, so the panel is drawn just right of the
    // rail. offset moves only where it is drawn, not its layout slot.
    Column(
        modifier = Modifier
            .offset(x = 58.dp)
            .width(250.dp)
            .fillMaxHeight()
            .background(Color(0xF4111318))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("FanFlix", color = ShellGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(userName, color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text("Profile & account", color = ShellMuted, fontSize = 13.sp)
        Spacer(Modifier.height(26.dp))
        FlyoutButton("Change Avatar", onChangeAvatar)
        Spacer(Modifier.height(8.dp))
        FlyoutButton("Switch Profile", onSwitchProfile)
        Spacer(Modifier.height(8.dp))
        FlyoutButton("Check for Updates", onCheckUpdates)
        Spacer(Modifier.height(14.dp))
        // The version text is shown exactly as passed in, between the update action and Close.
        Text(versionText, color = ShellMuted, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        FlyoutButton("Close", onClose)
    }
}

/**
 * Uses the same focus-driven gold fill as RailButton, but with no key handling. Unfocused buttons
 * get a faint 5% white fill.
 */
@Composable
private fun FlyoutButton(label: String, onClick: () -> Unit) {
    var focused by remember(label) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) ShellGold else Color.White.copy(alpha = 0.05f))
            // Focused actions are gold-filled.
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(label, color = if (focused) Color.Black else Color.White, fontSize = 15.sp)
    }
}

@Composable
fun PrimeHero(
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
    entryFocusRequester: FocusRequester? = null,
    // Called on LEFT key-down at the details button; return true when consumed.
    onExitLeft: () -> Boolean = { false },
    // Fired whenever focus lands on the details button.
    onHeroFocus: () -> Unit = {},
) {
    // An empty list renders nothing and starts no timers.
    if (movies.isEmpty()) return

    // The index is keyed on the list, so a list that is not equal to the previous one starts the
    // carousel again at the first movie.
    var currentIndex by remember(movies) { mutableStateOf(0) }
    // This keeps the index in range before it is used, falling back to the first movie.
    if (currentIndex > movies.lastIndex) currentIndex = 0
    val movie = movies[currentIndex]
    val movieId = movie.id
    val primaryUrl = movie.backdropUrl
    val fallbackUrl = movie.posterUrl
    // The URL resets whenever the movie or its URLs change. It starts with the backdrop, or the
    // poster if the backdrop is blank.
    var currentImageUrl by remember(movieId, primaryUrl, fallbackUrl) {
        mutableStateOf(primaryUrl.ifBlank { fallbackUrl })
    }

    // The effect is keyed on currentIndex, so a manual Left/Right also restarts the 8-second
    // timer. With 3 movies, index 2 advances to (2 + 1) % 3 = 0.
    LaunchedEffect(currentIndex, movies.size) {
        if (movies.size > 1) {
            delay(8000)
            currentIndex = (currentIndex + 1) % movies.size
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(285.dp)
            .background(ShellBlack)
            // Runs after the details button's Left exit, so Left cycles only when onExitLeft declines.
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown || movies.size <= 1) return@onKeyEvent false
                // Right always moves forward. Left wraps backward: from index 0 with 4 movies, (0
                // - 1 + 4) % 4 = 3. Both keys are consumed only when there are at least two
                // movies.
                when (ev.key) {
                    Key.DirectionRight -> { currentIndex = (currentIndex + 1) % movies.size; true }
                    Key.DirectionLeft -> { currentIndex = (currentIndex - 1 + movies.size) % movies.size; true }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // On a load error the image switches to the poster once. The check stops repeated swaps
        // when the poster fails too, and skips a blank poster URL.
        AsyncImage(
            model = currentImageUrl,
            contentDescription = movie.title,
            modifier = Modifier.fillMaxSize().align(Alignment.Center),
            onError = {
                if (currentImageUrl != fallbackUrl && fallbackUrl.isNotBlank()) {
                    currentImageUrl = fallbackUrl
                }
            },
            contentScale = ContentScale.Crop,
        )
        // The gradient darkens the left side under the text and the right edge, and leaves the
        // middle of the backdrop clear.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xEE08090B),
                            Color(0x9908090B),
                            Color.Transparent,
                            Color.Transparent,
                            Color(0xCC08090B),
                        )
                    )
                )
        )
        // The text block is inset 34 dp and capped at 520 dp wide, so long titles wrap to two
        // lines and then ellipsize.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 34.dp).widthIn(max = 520.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                movie.title,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(9.dp))
            // Joins the non-blank year, rating and runtime with bullets. For example, year "1999",
            // a blank rating and 136 minutes give "1999  •  136 min". If all three are absent the
            // string is empty and no line is drawn.
            val meta = listOfNotNull(movie.year.takeIf { it.isNotBlank() }, movie.officialRating.takeIf { it.isNotBlank() }, movie.runtimeMinutes?.let { "$it min" }).joinToString("  •  ")
            if (meta.isNotBlank()) Text(meta, color = ShellMuted, fontSize = 15.sp)
            Spacer(Modifier.height(12.dp))
            // Up to three lines of the overview are shown, with fixed placeholder text when the
            // overview is blank.
            Text(
                movie.overview.ifBlank { "Featured from your FanFlix library." },
                color = Color.White,
                fontSize = 16.sp,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            Spacer(Modifier.height(18.dp))
            // This flag is not keyed on the movie, so the focused look survives the carousel
            // rotating underneath it.
            var detailsFocused by remember { mutableStateOf(false) }
            // entryFocusRequester lets the caller move focus straight onto this button. It is the
            // only focusable element in the hero.
            Box(
                modifier = Modifier
                    .then(if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (detailsFocused) ShellGold else Color.White.copy(alpha = 0.1f))
                    .onFocusChanged {
                        // onHeroFocus runs on every focus gain and never on focus loss.
                        if (it.isFocused) {
                            detailsFocused = true
                            onHeroFocus()
                        } else {
                            detailsFocused = false
                        }
                    }
                    .onPreviewKeyEvent { ev ->
                        ev.type == KeyEventType.KeyDown &&
                            ev.key == Key.DirectionLeft &&
                            onExitLeft()
                    }
                    .clickable { onMovieClick(movie) }
                    .focusable()
                    .padding(horizontal = 24.dp, vertical = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "More details",
                    color = if (detailsFocused) Color.Black else Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Indicator dots appear only when there is more than one movie. The current dot is larger
        // (8 dp versus 6 dp) and fully opaque.
        if (movies.size > 1) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                movies.forEachIndexed { index, _ ->
                    Box(
                        Modifier
                            .size(if (index == currentIndex) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (index == currentIndex) Color.White else Color.White.copy(alpha = 0.42f))
                    )
                }
            }
        }
    }
}
