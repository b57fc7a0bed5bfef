/*
 * Holds two shared composable lambdas: a 42 dp spacer for lazy list items and the root app
 * content.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the main activity.
 */
internal object ComposableSingletonsMainActivity {

    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(42.dp))
    }

    /**
     * Calls FanFlixTvApp, so it can be handed over wherever a content lambda is expected.
     */
    val appContent: @Composable () -> Unit = {
        FanFlixTvApp()
    }
}
