package me.welnebex.fanflix.tv2

import android.app.AlertDialog
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Downloads the picked subtitle, reloads the server track list and applies it. The progress dialog
 * is dismissed on both paths.
 */
internal suspend fun runRemoteSubtitleSearch(
    token: String,
    movieId: String,
    pick: RemoteSubtitleChoice,
    userId: String,
    player: ExoPlayer,
    title: String,
    downloading: AlertDialog,
    context: Context,
    serverSubtitleTracks: MutableState<List<ServerSubtitleTrack>>,
    controlsVisible: MutableState<Boolean>,
    playerViewRef: MutableState<PlayerView?>,
) {
    try {
        downloadRemoteSubtitle(token, movieId, pick.id)
        // Fixed 900 ms pause between the download and the reload.
        delay(900)
        val updated = loadServerSubtitleTracks(token, userId, movieId)
        serverSubtitleTracks.value = updated
        applyServerSubtitleTracks(player, movieId, title, updated, true)
        downloading.dismiss()
        controlsVisible.value = true
        playerViewRef.value?.showController()
    } catch (e: Exception) {
        // An exception from the download, reload or apply lands here. Its message is shown, or
        // "Unknown error" if it has none; a cancellation (the player has closed) shows nothing.
        downloading.dismiss()
        if (e is CancellationException) throw e
        AlertDialog.Builder(context)
            .setTitle("Subtitle download failed")
            .setMessage(e.message ?: "Unknown error")
            .setPositiveButton("OK", null)
            .show()
    }
}
