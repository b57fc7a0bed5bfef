/*
 * Modifier extensions for focus on the TV pages. Two of them attach a FocusRequester only when the
 * caller asks. The other two use composed to keep a remembered focus flag for each call site.
 * onFocusChanged updates that flag, and the next recomposition reads it to scale, shadow or
 * outline the item.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// Focus modifiers shared by the tool pages. Those that watch focus see the focusable that follows
// them in the chain.

/**
 * Attaches the entry requester when there is one, else leaves the modifier as it is.
 */
fun Modifier.fanflixInitialFocus(requester: FocusRequester?): Modifier =
    if (requester != null) focusRequester(requester) else this

/**
 * Only the first item of a row takes the page's entry requester, so focus lands there when the
 * page opens.
 */
fun Modifier.fan4kActivationFocus(first: Boolean, requester: FocusRequester): Modifier =
    if (first) focusRequester(requester) else this

/**
 * Grows the item by 8% while it has focus. A focused or selected item also casts a shadow in its
 * shape.
 */
fun Modifier.fanGrowOnFocus(shape: Shape, selected: Boolean): Modifier = composed {
    // composed is what allows remember here, so each modified item keeps its own flag and does not
    // share one.
    var hasFocus by remember { mutableStateOf(false) }
    onFocusChanged { hasFocus = it.isFocused }
        .scale(if (hasFocus) 1.08f else 1f)
        .shadow(if (hasFocus || selected) 6.dp else 0.dp, shape)
}

/**
 * A 2 dp white border in the given shape while focused is true or the item has focus.
 */
fun Modifier.fanResponsiveFocusBorder(focused: Boolean, shape: Shape): Modifier = composed {
    var hasFocus by remember { mutableStateOf(false) }
    // The border shows when either flag holds. For example, focused=true with no real focus still
    // gives a 2 dp white border, and both false gives 0 dp transparent.
    val shown = focused || hasFocus
    onFocusChanged { hasFocus = it.isFocused }
        .border(
            width = if (shown) 2.dp else 0.dp,
            color = if (shown) Color.White else Color.Transparent,
            shape = shape,
        )
}
