/*
 * Shows a movie roulette page. Up to twelve movies from the given list become slices of a wheel. A
 * spin turns the wheel so that a randomly chosen slice stops under a fixed pointer at the top, and
 * the winner then appears in a side panel. RoulettePage holds the shared state: rotation, wheel
 * contents, selection and a spinning flag. It hands that state to spin, which refills the wheel,
 * animates the rotation in a coroutine and records the winner once the animation ends.
 * RouletteResult and RouletteButton only read that state to draw the panel and the buttons.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Palette shared by the wheel, pointer, hub, result panel and buttons on this page.
 */
private val RouletteBlack = Color(0xFF08090B)
private val RouletteGold = Color(0xFFD6B650)
private val RouletteRed = Color(0xFF8E1111)
private val RouletteDark = Color(0xFF171717)
private val RoulettePanel = Color(0xFF151820)

/**
 * Spins once automatically when nothing is selected, and again each time the spin button is
 * pressed. The refreshToken key resets the page to a fresh, unselected wheel.
 */
@Composable
fun RoulettePage(
    movies: List<MovieItem>,
    refreshToken: Long,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying rotation, selection and the spinning flag on refreshToken gives them fresh values for
    // a new token. With the selection back to null, the auto-spin block at the bottom enters
    // composition again.
    val rotation = remember(refreshToken) { Animatable(0f) }
    // Before the first spin finishes, the wheel shows a random set of up to twelve movies. spin
    // replaces this list with its own picks, so the slice indices match the winner index it draws.
    val wheelMovies = remember(movies, refreshToken) { mutableStateOf(movies.shuffled().take(12)) }
    val selected = remember(refreshToken) { mutableStateOf<MovieItem?>(null) }
    val spinning = remember(refreshToken) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RouletteBlack)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("FANFLIX EASTER EGG", color = RouletteGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text("Movie Roulette", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("12 movies enter. The wheel decides.", color = Color(0xFF9A9A9A), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(26.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(310.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier.size(292.dp).clip(CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The whole Canvas is rotated through graphicsLayer, so the drawing code below
                    // uses the angles for rotation zero.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { rotationZ = rotation.value },
                    ) {
                        drawCircle(RouletteGold, radius = size.minDimension / 2f)
                        // coerceAtLeast(1) keeps the division defined for an empty list, in which
                        // case no arcs are drawn. Twelve movies give 30 degrees per slice and five
                        // give 72.
                        val slice = 360f / wheelMovies.value.size.coerceAtLeast(1)
                        wheelMovies.value.indices.forEach { index ->
                            drawArc(
                                color = if (index % 2 == 0) RouletteRed else RouletteDark,
                                startAngle = -90f - slice / 2f + slice * index,
                                sweepAngle = slice - 1.2f,
                                useCenter = true,
                            )
                        }
                        drawCircle(
                            color = RouletteGold,
                            radius = size.minDimension / 2f - 4f,
                            style = Stroke(width = 8f),
                        )
                    }

                    // Labels sit outside the rotated Canvas, so each one computes its own position
                    // from rotation.value using the same slice width as the arcs.
                    val slice = 360f / wheelMovies.value.size.coerceAtLeast(1)
                    wheelMovies.value.forEachIndexed { index, movie ->
                        val centerAngle = ((index * slice + rotation.value) % 360f + 360f) % 360f - 90f
                        val radians = centerAngle * PI / 180.0
                        // Labels are placed 86 dp from the wheel centre along their slice's centre
                        // line.
                        val labelRadius = 86.0
                        val offsetX = (cos(radians) * labelRadius).toFloat().dp
                        val offsetY = (sin(radians) * labelRadius).toFloat().dp
                        // Flip labels on the lower half so they are never upside down
                        val textRotation = ((centerAngle % 360f + 360f) % 360f).let { angle ->
                            if (angle > 90f && angle < 270f) angle + 180f else angle
                        }
                        val cleanTitle = movie.title.trim().uppercase(Locale.ROOT)
                        // Titles over 24 characters get two lines. The size is 165 divided by
                        // characters per line, clamped to 3.4 to 7.0 sp. A 24-character title
                        // gives 6.875 sp, a 25-character one gets 13 per line and caps at 7.0, and
                        // a 60-character one gets 30 per line and 5.5 sp.
                        val lineCount = if (cleanTitle.length > 24) 2 else 1
                        val charsPerLine = if (lineCount == 2) (cleanTitle.length + 1) / 2 else cleanTitle.length
                        val size = (165f / charsPerLine.coerceAtLeast(1)).coerceIn(3.4f, 7.0f)
                        Text(
                            text = cleanTitle,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(104.dp)
                                .offset(offsetX, offsetY)
                                .graphicsLayer { rotationZ = textRotation },
                            color = Color(0xFFF7F4EA),
                            fontSize = size.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center,
                            lineHeight = (size + 0.6f).sp,
                            overflow = TextOverflow.Clip,
                            maxLines = lineCount,
                        )
                    }
                }

                // The hub is drawn over the wheel centre and does not rotate with it.
                Box(
                    modifier = Modifier
                        .size(74.dp)
                        .clip(CircleShape)
                        .background(RouletteGold)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(Color(0xFF090A0C)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("FF", color = RouletteGold, fontSize = 21.sp, fontWeight = FontWeight.Black)
                    }
                }

                // A fixed downward-pointing triangle at the top marks the slice that wins, which
                // is the slice centred at -90 degrees.
                Canvas(modifier = Modifier.align(Alignment.TopCenter).size(32.dp, 24.dp)) {
                    val pointer = Path().apply {
                        moveTo(size.width * 0f, size.height * 0f)
                        lineTo(size.width * 1f, size.height * 0f)
                        lineTo(size.width * 0.5f, size.height * 1f)
                        close()
                    }
                    drawPath(pointer, RouletteGold)
                }
            }

            // The panel shows a status line while there is no winner and the chosen movie once
            // spin sets it.
            RouletteResult(selected.value, spinning.value, onMovieClick)
        }

        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The label reflects the state: spinning, a previous winner present, or the first spin
            // not yet finished.
            val spinText = when {
                spinning.value -> "SPINNING..."
                selected.value != null -> "SPIN AGAIN"
                else -> "SPIN"
            }
            // The caller uses entryFocusRequester to move focus onto this button when the page is
            // entered.
            RouletteButton(
                label = spinText,
                enabled = !spinning.value,
                modifier = Modifier.focusRequester(entryFocusRequester),
            ) {
                // Presses during a spin do nothing, because the button ignores clicks while
                // disabled and spin returns early while spinning is true.
                spin(movies, scope, spinning, wheelMovies, selected, rotation)
            }
            if (selected.value != null) {
                // Shown only after a winner exists and disabled during the next spin, so it always
                // opens the movie currently shown in the panel.
                RouletteButton(label = "OPEN MOVIE", enabled = !spinning.value, primary = true) {
                    selected.value?.let(onMovieClick)
                }
            }
        }

        // Auto-spin runs whenever there is no winner and no spin in progress. spin launches on the
        // remembered page scope rather than the effect's scope. So when spinning becomes true and
        // this block leaves composition, the animation keeps running. With exactly one movie, spin
        // returns at once and the panel keeps its loading text.
        if (selected.value == null && !spinning.value && movies.isNotEmpty()) {
            LaunchedEffect(movies) { spin(movies, scope, spinning, wheelMovies, selected, rotation) }
        }
    }
}

/**
 * Picks the wheel contents and a winner before animating, so the target angle is known up front.
 * The caller's state is mutated here and again when the coroutine finishes.
 */
private fun spin(
    movies: List<MovieItem>,
    scope: CoroutineScope,
    spinning: MutableState<Boolean>,
    wheelMovies: MutableState<List<MovieItem>>,
    selected: MutableState<MovieItem?>,
    rotation: Animatable<Float, AnimationVector1D>,
) {
    // Returns early while a spin runs, and for fewer than two movies, including an empty list.
    if (spinning.value || movies.size < 2) return
    // Picks a fresh set of up to twelve movies on every spin, so the wheel contents change along
    // with the winner.
    val wheelPicks = movies.shuffled().take(12)
    val winnerIndex = Random.nextInt(wheelPicks.size)
    val slice = 360f / wheelPicks.size
    wheelMovies.value = wheelPicks
    selected.value = null
    // Set before the coroutine starts, so a second call in the same frame hits the guard above.
    spinning.value = true
    scope.launch {
        // Snapping to zero gives every spin the same starting point, which the target arithmetic
        // below relies on.
        rotation.snapTo(0f)
        val extraTurns = 360f * (6 + Random.nextInt(3))
        // This is six to eight full turns, minus the winner's offset, so the rotation ends at
        // minus winnerIndex times slice modulo 360. Example: 12 slices, winner 3, 7 turns gives
        // 2520 minus 90, which is 2430. 2430 modulo 360 is 270, so slice 3 ends at -90, under the
        // pointer.
        val target = extraTurns - (winnerIndex * slice)
        rotation.animateTo(target, animationSpec = tween(5_200, easing = FastOutSlowInEasing))
        // The winner is published only after animateTo returns. Until then the panel keeps showing
        // the spinning message.
        selected.value = wheelPicks[winnerIndex]
        spinning.value = false
    }
}

/**
 * Side panel with a fixed size. A null movie shows a status line; otherwise it shows the poster,
 * title, year, runtime and genres.
 */
@Composable
private fun RouletteResult(
    movie: MovieItem?,
    spinning: Boolean,
    onOpen: (MovieItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .width(400.dp)
            .height(290.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x66000000))
            .padding(18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (movie == null) {
            Text(if (spinning) "The wheel is spinning..." else "Loading the wheel...", color = Color(0xFFAAAAAA), fontSize = 18.sp)
            if (spinning) {
                Spacer(Modifier.height(8.dp))
                Text("No changing your mind now.", color = RouletteGold, fontSize = 12.sp)
            }
        } else {
            // The poster is focusable and clickable, so it opens the movie just like the OPEN
            // MOVIE button.
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.title,
                modifier = Modifier
                    .size(104.dp, 156.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onOpen(movie) }
                    .focusable(),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(7.dp))
            Text("THE WHEEL CHOSE", color = RouletteGold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Text(
                movie.title,
                color = Color.White,
                fontSize = if (movie.title.length > 32) 17.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
                overflow = TextOverflow.Clip,
                maxLines = 3,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                TriviaYearLink(movie, RouletteGold, 12.sp)
                // The runtime is shown as hours and minutes, so 135 becomes 2h 15m. The separator
                // dot appears only when a year is present.
                movie.runtimeMinutes?.let { runtime ->
                    if (movie.year.isNotBlank()) Text("•", color = Color(0xFF999999), fontSize = 12.sp)
                    Text("${runtime / 60}h ${runtime % 60}m", color = RouletteGold, fontSize = 12.sp)
                }
            }
            if (movie.genres.isNotEmpty()) {
                // Shows at most four genres on a single line.
                Text(movie.genres.take(4).joinToString(" • "), color = Color(0xFF999999), fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Button for the TV remote whose colours track focus: gold background with black text when
 * focused, dark panel when not, grey when disabled.
 */
@Composable
private fun RouletteButton(label: String, enabled: Boolean, primary: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (!enabled) Color(0xFF343434) else if (focused.value) RouletteGold else RoulettePanel)
            .onFocusChanged { focused.value = it.isFocused }
            .clickable { if (enabled) onClick() }
            .focusable()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (focused.value) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
