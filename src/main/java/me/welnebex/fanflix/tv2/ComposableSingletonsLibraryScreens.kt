package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the library screens' lazy lists.
 */
internal object ComposableSingletonsLibraryScreens {

    /**
     * A lazy-list item that only adds 36 dp of blank vertical space.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(36.dp))
    }

    /**
     * This is the same 36 dp spacer as spacerItem, held as a separate value.
     */
    val secondSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(36.dp))
    }
}
