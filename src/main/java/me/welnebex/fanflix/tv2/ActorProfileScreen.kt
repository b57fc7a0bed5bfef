/*
 * Renders a TV screen for one cast member: a focusable portrait header with name, role and a
 * status or biography line, then a horizontal row of that actor's movies. ActorProfileScreen owns
 * the scroll state and a FocusRequester attached to the header, and hands that requester to every
 * ActorMovieCard so that moving up from a card lands on the header. The header's focus handler
 * then scrolls the page back to the top. The caller supplies profile and error: a null profile
 * with no error is shown as still loading. Back presses and movie picks go straight out through
 * the caller's callbacks.
 */
package me.welnebex.fanflix.tv2

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun ActorProfileScreen(
    actor: CastMember,
    profile: ActorProfile?,
    error: String?,
    onBack: () -> Unit,
    onMovieClick: (MovieItem) -> Unit
) {
    // While this screen is composed, the system back press is consumed here and only forwarded to
    // onBack.
    BackHandler(onBack = onBack)
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Both remembers are keyed on actor.id, so moving to a different actor creates a new requester
    // and clears the header highlight instead of carrying them over.
    val focusRequester = remember(actor.id) { FocusRequester() }
    var headerFocused by remember(actor.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF08090B))
            .verticalScroll(scrollState)
            .padding(42.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The gold border is drawn only while this box holds focus, and it uses the same
            // rounded shape as the clip so the outline follows the cropped corners.
            Box(
                modifier = Modifier
                    .size(150.dp, 200.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        width = 3.dp,
                        color = if (headerFocused) Color(0xFFD6B650) else Color.Transparent,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .background(Color(0xFF252A31))
                    .focusRequester(focusRequester)
                    .onFocusChanged {
                        headerFocused = it.isFocused
                        // Scroll back to the top whenever the header gains focus.
                        if (it.isFocused) coroutineScope.launch { scrollState.animateScrollTo(0) }
                    }
                    .focusable(),
                contentAlignment = Alignment.Center
            ) {
                // The first character of the name sits under the photo as a placeholder; take(1)
                // on an empty name just yields an empty string.
                Text(
                    text = actor.name.take(1),
                    color = Color(0xFFD6B650),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold
                )
                // The image is composed after the letter, so it covers the letter once it draws; a
                // blank URL skips loading and leaves the letter visible.
                if (actor.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = actor.imageUrl,
                        contentDescription = actor.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(Modifier.width(28.dp))
            // weight(1f) gives the text column all the row width left after the 150dp portrait and
            // the 28dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = actor.name,
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold
                )
                if (actor.role.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = actor.role,
                        color = Color(0xFFD6B650),
                        fontSize = 14.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Branch order sets priority: an error hides a loaded profile, a null profile
                // shows the loading line, and a loaded profile with a blank overview shows nothing
                // here. The third branch can read profile.overview because the null case was
                // already taken.
                when {
                    error != null -> Text(
                        text = error,
                        color = Color(0xFFE3A4A4),
                        fontSize = 14.sp
                    )
                    profile == null -> Text(
                        text = "Loading profile...",
                        color = Color(0xFFB6B7BC),
                        fontSize = 14.sp
                    )
                    profile.overview.isNotBlank() -> Text(
                        text = profile.overview,
                        color = Color(0xFFD7D8DC),
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // orEmpty yields an empty list while loading or after an error, so the row below renders
        // no cards in those states.
        val movies = profile?.movies.orEmpty()
        // The count appears only once a profile exists, so an empty row reads "• 0" rather than
        // looking like it is still loading.
        Text(
            text = if (profile == null) "Movies in FanFlix" else "Movies in FanFlix  •  ${movies.size}",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(10.dp))
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(230.dp),
            contentPadding = PaddingValues(end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each movie id is used as the item key, so ids must be unique within the list,
            // because LazyRow rejects duplicate keys.
            items(movies, key = { it.id }) { movie ->
                ActorMovieCard(movie, onMovieClick, focusRequester)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "BACK returns to movie details",
            color = Color(0xFF8A8D95),
            fontSize = 12.sp
        )
    }
}

/**
 * Draws one poster card that reports clicks through onMovieClick, lights up while focused, and
 * sends an upward focus move to upFocusRequester instead of the nearest item above.
 */
@Composable
private fun ActorMovieCard(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit,
    upFocusRequester: FocusRequester
) {
    // Keyed on item.id, so a slot reused for a different movie starts unhighlighted.
    var focused by remember(item.id) { mutableStateOf(false) }
    // The padding comes after clip and background, so the focus tint also fills the 4dp padding
    // around the poster and text.
    Column(
        modifier = Modifier
            .width(122.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color.White.copy(alpha = 0.14f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .focusProperties { up = upFocusRequester }
            .clickable { onMovieClick(item) }
            .focusable()
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The poster URL is passed as given; unlike the header, there is no placeholder behind it
        // if it is blank or fails to load.
        AsyncImage(
            model = item.posterUrl,
            contentDescription = item.title,
            modifier = Modifier
                .size(114.dp, 171.dp)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = item.title,
            color = Color.White,
            fontSize = 10.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The year line is left out when blank, so cards in the same row can differ in height
        // inside the fixed 230dp LazyRow.
        if (item.year.isNotBlank()) {
            Text(
                text = item.year,
                color = Color(0xFF9DA1AA),
                fontSize = 9.sp
            )
        }
    }
}
