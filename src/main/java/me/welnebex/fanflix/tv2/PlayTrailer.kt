/*
 * Plays a movie's trailer, preferring a local trailer from the repository in PlayerActivity;
 * otherwise it opens the movie's trailer URL or a YouTube search in an external viewer.
 */
package me.welnebex.fanflix.tv2

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import java.net.URLEncoder

internal suspend fun playTrailer(
    playerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    movie: MovieItem,
    repository: FanFlixRepository
) {
    // Any exception from loadLocalTrailer counts as having no local trailer.
    val localTrailer = runCatching {
        repository.loadLocalTrailer(movie.id)
    }.getOrNull()
    if (localTrailer != null) {
        playerLauncher.launch(PlayerActivity.createIntent(context, localTrailer))
    } else {
        val query = URLEncoder.encode("${movie.title} ${movie.year} official trailer", "UTF-8")
        val uri = movie.trailerUrl.ifBlank { "https://www.youtube.com/results?search_query=$query" }
        // A failure to start the view intent, such as no app to handle it, is ignored.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (_: Exception) {
        }
    }
}
