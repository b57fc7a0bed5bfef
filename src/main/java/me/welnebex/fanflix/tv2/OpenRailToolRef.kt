/*
 * Turns openRailTool into a (RailTool) -> Unit callback. The constructor captures the coroutine
 * scope, the repository and the nine state holders that openRailTool reads or writes, so callers
 * pass only the chosen tool.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenRailToolRef(
    private val scope: CoroutineScope,
    private val menuOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val selectedCollection: MutableState<CollectionItem?>,
    private val collectionMovies: MutableState<List<MovieItem>>,
    private val pageError: MutableState<String?>,
    private val railToolRefresh: MutableState<Long>,
    private val railTool: MutableState<RailTool?>,
    private val movies: MutableState<List<MovieItem>>,
    private val loading: MutableState<Boolean>,
    private val repository: FanFlixRepository
) : (RailTool) -> Unit {
    override fun invoke(tool: RailTool) {
        // Each captured value is passed in constructor order, with the chosen tool last and
        // nothing changed before the hand-off.
        openRailTool(
            scope,
            menuOpen,
            searchQuery,
            selectedCollection,
            collectionMovies,
            pageError,
            railToolRefresh,
            railTool,
            movies,
            loading,
            repository,
            tool
        )
    }
}
