package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

private val ToolBlack = Color(0xFF08090B)
private val ToolPanel = Color(0xFF151820)
private val ToolMuted = Color(0xFFB6B7BC)
private val ToolGold = Color(0xFFD6B650)

@Composable
fun RailToolScreen(
    tool: RailTool,
    movies: List<MovieItem>,
    repository: FanFlixRepository,
    loading: Boolean,
    error: String?,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    refreshToken: Long = 0L,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit
) {
    // Keyed on loading and movies.size so focus is requested again once the list arrives and the
    // real page replaces the status screen.
    LaunchedEffect(tool, refreshToken, movies.size, loading) {
        if (tool == RailTool.ROULETTE || tool == RailTool.SIX_DEGREES || tool == RailTool.DOUBLE_FEATURE || tool == RailTool.ON_THIS_DAY || tool == RailTool.MOVIE_NIGHT || tool == RailTool.DECADES || tool == RailTool.GENRES || tool == RailTool.WOKE || tool == RailTool.SEARCH) {
            // Let the page compose before moving focus to its entry point.
            delay(80)
            // requestFocus throws while the requester is not attached to a composed node, as
            // during the status screen; failing quietly leaves focus where it was.
            runCatching { entryFocusRequester.requestFocus() }
        }
    }

    // Six Degrees skips both gates because it is handed the repository, so it is always composed
    // even with an empty list. A non-empty list always wins over a loading or error state.
    if (tool != RailTool.SIX_DEGREES && loading && movies.isEmpty()) {
        ToolStatus("Loading FanFlix...")
        return
    }

    if (tool != RailTool.SIX_DEGREES && error != null && movies.isEmpty()) {
        ToolStatus(error)
        return
    }

    when (tool) {
        RailTool.WOKE -> WokeToolPage(
            list = movies,
            requester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.SEARCH -> SearchToolPage(
            list = movies,
            onMovieClick = onMovieClick,
            onClose = onClose,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            requester = entryFocusRequester
        )
        RailTool.GENRES -> GenresToolPage(
            list = movies,
            requester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.DECADES -> DecadesToolPage(
            list = movies,
            requester = entryFocusRequester,
            onMovieClick = onMovieClick,
            onClose = onClose
        )
        RailTool.DOUBLE_FEATURE -> DoubleFeaturePageV2(movies, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.ON_THIS_DAY -> OnThisDayPageV2(movies, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.MOVIE_NIGHT -> MovieNightPageV2(movies, repository, refreshToken, entryFocusRequester, onMovieClick, onClose)
        RailTool.SIX_DEGREES -> SixDegreesPageV2(repository, movies, entryFocusRequester, onMovieClick, onClose)
        // Roulette is the only page given no onClose.
        RailTool.ROULETTE -> RoulettePage(movies, refreshToken, entryFocusRequester, onMovieClick)
    }
}

@Composable
private fun ToolStatus(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ToolBlack),
        contentAlignment = Alignment.Center
    ) {
        Text(message, color = ToolMuted, fontSize = 18.sp)
    }
}
