package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchPath(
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

/**
 * Breadth-first from the source's cast, through each actor's movies in the graph to their
 * co-stars, until Kevin Bacon. Each step pairs a movie with an actor in it, so Kevin Bacon in the
 * source's own cast is degree 1. Null when he is not reached within six steps.
 */
internal fun findBaconPath(source: MovieItem, graphMovies: List<MovieItem>): BaconPath? {
    // Actors are matched by id, or by name when the id is blank.
    fun key(actor: CastMember) = actor.id.ifBlank { actor.name }
    fun isBacon(actor: CastMember) = actor.name.equals("Kevin Bacon", ignoreCase = true)
    val moviesByActor = graphMovies
        .flatMap { movie -> movie.castMembers.map { key(it) to movie } }
        .groupBy({ it.first }, { it.second })
    val seen = mutableSetOf<String>()
    val queue = ArrayDeque<BaconState>()
    for (actor in source.castMembers) {
        val connections = listOf(BaconConnection(source, actor))
        if (isBacon(actor)) return BaconPath(1, connections)
        if (seen.add(key(actor))) queue.addLast(BaconState(actor, 1, connections))
    }
    while (queue.isNotEmpty()) {
        val state = queue.removeFirst()
        // A state at depth 6 is not expanded, so no path is longer than six steps.
        if (state.depth >= 6) continue
        for (movie in moviesByActor[key(state.actor)].orEmpty()) {
            for (coStar in movie.castMembers) {
                if (!seen.add(key(coStar))) continue
                val connections = state.connections + BaconConnection(movie, coStar)
                if (isBacon(coStar)) return BaconPath(connections.size, connections)
                queue.addLast(BaconState(coStar, state.depth + 1, connections))
            }
        }
    }
    return null
}
