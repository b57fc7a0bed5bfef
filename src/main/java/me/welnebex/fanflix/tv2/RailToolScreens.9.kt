package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * Fills the card behind the Fit-scaled poster, showing wherever the artwork leaves gaps in the 112
 * by 168 box.
 */
private val ToolPanel = Color(0xFF151820)
private val ToolMuted = Color(0xFFB6B7BC)

// Poster card for a tool rail: the artwork, its title and a year link, with focus handling.
@Composable
private fun ToolPosterCard(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit,
    firstInRow: Boolean = false,
    onExitLeft: () -> Unit = {},
    entryFocusRequester: FocusRequester? = null
) {
    // Set by onFocusChanged on the card box and drives the highlight overlay.
    var focused by remember { mutableStateOf(false) }
    // The column is the same 112dp as the card, so the title ellipsizes at the poster's width.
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
                        // Only the first card in a row, and only on key down, hands Left to the
                        // caller. Returning true consumes the event so focus does not also move.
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
            // Drawn after the image so the 14% white wash sits on top of the poster.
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
        // Muted colour at 11sp, one step below the 12sp title.
        TriviaYearLink(item, ToolMuted, 11.sp)
    }
}
