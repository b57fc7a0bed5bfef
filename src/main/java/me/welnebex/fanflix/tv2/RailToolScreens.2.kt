package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Muted colour used for subtitle text.
private val ToolMuted    = Color(0xFFB6B7BC)

// ===== Shared header =====

// Bold title above a smaller muted subtitle inside a padded column.
@Composable
private fun ToolHeader(title: String, subtitle: String) {
    // Padding sits on the column, so title and subtitle share one 42 dp side inset and keep
    // aligned left edges.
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
        // The spacer is always added, so the 4 dp gap below the title remains even when the
        // subtitle is empty.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = ToolMuted,
            fontSize = 14.sp,
        )
    }
}
