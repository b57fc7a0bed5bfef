// Stand-in for androidx.tv.material3 (tv-material), which no registry here serves: a clickable
// surface that lights up while focused, handed on to androidx.compose.material3.Surface.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

class ClickableSurfaceShape internal constructor(internal val shape: Shape)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape): ClickableSurfaceShape = ClickableSurfaceShape(shape)
}

@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Colors here are fixed and a focused surface does not grow, unlike tv-material3, whose
    // defaults take theme colors and enlarge a focused surface.
    androidx.compose.material3.Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape.shape,
        color = if (focused) Color(0xFFECECEC) else Color(0xFF2B2E36),
        interactionSource = interactionSource,
    ) {
        Box(content = content)
    }
}
