package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

private val ToolPanel = Color(0xFF151820)
private val ToolMuted = Color(0xFFB6B7BC)

@Composable
private fun FeaturePoster(
    item: MovieItem,
    onMovieClick: (MovieItem) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // The 260dp column leaves 15dp either side of the 230 by 345 (2:3) poster.
    Column(
        modifier = Modifier.width(260.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // onFocusChanged comes before clickable and focusable so it reports focus from the nodes
        // after it. clip comes before background so the panel colour gets the rounded corners.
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
            // Fit keeps the whole poster visible, and any gap shows the panel colour.
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // This 14% white wash is drawn after the image, so it sits on top of the poster as the
            // focus highlight.
            if (isFocused) {
                Box(modifier = Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.14f)))
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // One ellipsized line keeps every card the same height.
        Text(item.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        TriviaYearLink(item, ToolMuted, 13.sp)
    }
}
