/*
 * Turns openCollection into a (CollectionItem) -> Unit callback: the scope, repository and four
 * state holders are captured once, and each call forwards them with the chosen collection.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenCollectionRef(
    private val scope: CoroutineScope,
    private val selectedCollection: MutableState<CollectionItem?>,
    private val collectionMovies: MutableState<List<MovieItem>>,
    private val pageError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val repository: FanFlixRepository
) : (CollectionItem) -> Unit {
    override fun invoke(collection: CollectionItem) {
        openCollection(scope, selectedCollection, collectionMovies, pageError, loading, repository, collection)
    }
}
