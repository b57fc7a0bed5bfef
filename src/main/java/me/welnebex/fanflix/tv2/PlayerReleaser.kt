/*
 * Effect disposal for playback: it captures the player's last position, sends a background stop
 * report only when both token and movie id are non-blank, then releases the player.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlayerReleaser(
    private val disposableEffectScope: DisposableEffectScope,
    private val token: String,
    private val movieId: String,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Reading the position is guarded, so a failing player falls back to 0 and still reaches
        // release.
        val finalPosition = runCatching { player.currentPosition }.getOrDefault(0L)
        if (token.isNotBlank() && movieId.isNotBlank()) {
            // A new IO scope lets the report run after the composition has gone; it uses the
            // position captured above.
            CoroutineScope(Dispatchers.IO).launch {
                // Best-effort stop report; failures are ignored.
                try {
                    reportPlaybackState(
                        token,
                        movieId,
                        finalPosition,
                        PlaybackReportAction.STOP,
                        true,
                    )
                } catch (e: Exception) {
                }
            }
        }
        // Release does not wait for the report, which only needs the already captured position.
        player.release()
    }
}
