package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun searchPath(
    chosen: MovieItem,
    graphMoviesState: MutableState<List<MovieItem>>,
    pathState: MutableState<BaconPath?>,
    findingState: MutableState<Boolean>,
) {
    // Start from the graph's own instance with the same id, if present.
    val source = graphMoviesState.value.firstOrNull { it.id == chosen.id } ?: chosen
    // The path search runs off the main thread.
    val path = withContext(Dispatchers.Default) {
        findBaconPath(source, graphMoviesState.value)
    }
    pathState.value = path
    findingState.value = false
}
