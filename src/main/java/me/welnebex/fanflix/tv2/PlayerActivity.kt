/*
 * Full-screen Media3 playback of one movie. The activity reads the ids from the intent and the
 * session from preferences, then hands them to a composable that owns an ExoPlayer. The composable
 * installs a key handler on the activity: MENU opens a subtitle dialog, other keys go to the
 * PlayerView, and BACK is left to the activity. Player listeners write Compose state, and that
 * state drives the START report, progress reports every 10 s and the error text. A lookup of the
 * server's subtitles rebuilds the media item with their tracks. The MENU dialog chains from those
 * tracks to an online search and a download.
 */
package me.welnebex.fanflix.tv2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays one movie from the media server with the saved session. BACK finishes with RESULT_OK so
 * the caller refreshes.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * This is set and cleared by PlayerScreen, and dispatchKeyEvent consults it before its own
     * BACK handling.
     */
    private var playerKeyHandler: ((KeyEvent) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE)
        val movieId = intent.getStringExtra(EXTRA_MOVIE_ID).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // The resume point is in the server's 100 ns ticks, and 0 means playback starts at the
        // beginning. A missing token or id becomes an empty string, so the screen still composes.
        val resumeTicks = intent.getLongExtra(EXTRA_RESUME_TICKS, 0L)
        val token = prefs.getString("access_token", null).orEmpty()
        val userId = prefs.getString("user_id", null).orEmpty()
        setContent {
            PlayerScreen(this, token, userId, movieId, title, resumeTicks)
        }
    }

    /**
     * The player screen's handler sees every key first; null detaches it.
     */
    fun setPlayerKeyHandler(handler: ((KeyEvent) -> Boolean)?) {
        playerKeyHandler = handler
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When the handler returns true, the key is consumed for both its down and its up events.
        if (playerKeyHandler?.invoke(event) == true) return true
        // BACK is consumed for both actions, but only the down event sets RESULT_OK and finishes,
        // so the matching up never reaches default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                setResult(RESULT_OK)
                finish()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val EXTRA_MOVIE_ID = "movie_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_RESUME_TICKS = "resume_ticks"

        /**
         * Puts the id, title and resume ticks under the same keys that onCreate reads back.
         */
        fun createIntent(context: Context, movie: MovieItem): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_MOVIE_ID, movie.id)
                .putExtra(EXTRA_TITLE, movie.title)
                .putExtra(EXTRA_RESUME_TICKS, movie.resumeTicks)
    }
}

@Composable
private fun PlayerScreen(
    activity: PlayerActivity,
    token: String,
    userId: String,
    movieId: String,
    title: String,
    resumeTicks: Long,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // This state is written from player and view callbacks and read by the effects and the dialog
    // flow below. remember keeps it across recompositions.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val serverSubtitleTracks = remember { mutableStateOf(emptyList<ServerSubtitleTrack>()) }
    val controlsVisible = remember { mutableStateOf(false) }
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    // Built once for the composition. Its listener only writes Compose state, so the reporting and
    // error UI react through recomposition rather than inside the callback.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            addListener(
                object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        isPlaying.value = playing
                        // started never goes back to false, so the START effect sees its key
                        // change once.
                        if (playing) started.value = true
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // READY also counts as started, so START is sent even if playback has not
                        // begun.
                        if (playbackState == Player.STATE_READY) started.value = true
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Uses the error code name when the exception has no message. The text is
                        // drawn over the video.
                        errorMessage.value = "Unable to play $title: ${error.message ?: error.errorCodeName}"
                    }
                },
            )
            // The token goes in the api_key query parameter, and applyServerSubtitleTracks later
            // reads it back from this URI. The seek below divides ticks by 10_000: for example,
            // 600_000_000 ticks seeks to 60_000 ms.
            setMediaItem(
                MediaItem.Builder()
                    .setUri("${FanFlixRepository.SERVER_URL}Videos/$movieId/stream?static=true&api_key=$token")
                    .setMediaId(movieId)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                    .build(),
            )
            // Seeking before prepare makes the resume point the position from the start.
            if (resumeTicks > 0L) seekTo(resumeTicks / 10_000L)
            // playWhenReady is set before prepare, so playback starts as soon as the source is
            // ready, with no separate play call.
            playWhenReady = true
            prepare()
        }
    }

    // Each DisposableEffect returns the result whose dispose runs when this screen leaves
    // composition or the key changes. Here that result is PlayerReleaser's, for this player.
    DisposableEffect(player) {
        PlayerReleaser(this, token, movieId, player)
    }

    DisposableEffect(activity) {
        // BACK returns false so the activity's own branch finishes with RESULT_OK. MENU is
        // consumed on both actions but opens the dialog only on the down event. Other keys go to
        // the PlayerView's controller; they fall through to the activity while the view is not yet
        // created.
        activity.setPlayerKeyHandler { event ->
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> false
                KeyEvent.KEYCODE_MENU -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        showSubtitleMenu(
                            context, scope, token, userId, movieId, title, player,
                            serverSubtitleTracks, controlsVisible, playerViewRef,
                        )
                    }
                    true
                }
                else -> playerViewRef.value?.dispatchKeyEvent(event) == true
            }
        }
        PlayerKeyHandlerClearer(activity)
    }

    // Pauses on ON_STOP so playback does not go on while the activity is no longer visible.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverRemover(lifecycleOwner, observer)
    }

    // The key changes only on the false-to-true flip, so START is sent once with the position at
    // that moment. A failure is dropped.
    LaunchedEffect(started.value) {
        if (started.value) {
            runCatching { reportPlaybackState(token, movieId, player.currentPosition, PlaybackReportAction.START, false) }
        }
    }

    // Progress every 10 s while playing; failures are ignored.
    LaunchedEffect(isPlaying.value) {
        // When isPlaying changes, the effect restarts and the running delay is cancelled, so the
        // first report comes 10 s after play begins.
        while (isPlaying.value) {
            delay(10_000L)
            runCatching { reportPlaybackState(token, movieId, player.currentPosition, PlaybackReportAction.PROGRESS, false) }
        }
    }

    // Runs once per movie. On failure the list stays empty, and the menu then offers only Search
    // online.
    LaunchedEffect(movieId) {
        runCatching { loadServerSubtitleTracks(token, userId, movieId) }.onSuccess { tracks ->
            serverSubtitleTracks.value = tracks
            // Attaches the tracks without turning any on, because select is false. An empty list
            // skips rebuilding the media item.
            if (tracks.isNotEmpty()) applyServerSubtitleTracks(player, movieId, title, tracks, false)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The factory runs once. It stores the view so the key handler can forward keys to it, and
        // so the search flow receives it.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    // controlsVisible follows the controller's visibility and is passed on to
                    // runRemoteSubtitleSearch.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { visibility ->
                            controlsVisible.value = visibility == View.VISIBLE
                        },
                    )
                    playerViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // The error text is drawn centred on top of the video, only after onPlayerError has set
        // it.
        errorMessage.value?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(48.dp),
                color = Color.White,
                fontSize = 22.sp,
            )
        }
    }
}

/**
 * MENU: the server's subtitle tracks, then "Search online…", which lists remote results; picking
 * one downloads it through [runRemoteSubtitleSearch].
 */
private fun showSubtitleMenu(
    context: Context,
    scope: CoroutineScope,
    token: String,
    userId: String,
    movieId: String,
    title: String,
    player: ExoPlayer,
    serverSubtitleTracks: MutableState<List<ServerSubtitleTrack>>,
    controlsVisible: MutableState<Boolean>,
    playerViewRef: MutableState<PlayerView?>,
) {
    // Captures the tracks as they are when the menu opens. The last label sits one past them: with
    // 2 tracks, which=2 is Search online.
    val tracks = serverSubtitleTracks.value
    // A blank display title falls back to the language code.
    val labels = tracks.map { it.displayTitle.ifBlank { it.language } } + "Search online…"
    AlertDialog.Builder(context)
        .setTitle("Subtitles")
        .setItems(labels.toTypedArray()) { _, which ->
            if (which < tracks.size) {
                selectSubtitleTrack(player, tracks[which])
                return@setItems
            }
            // Runs in the screen's coroutine scope, so leaving composition cancels the search.
            scope.launch {
                val choices = try {
                    searchRemoteSubtitles(token, movieId)
                } catch (e: Exception) {
                    // Cancellation is rethrown, so a cancelled search ends quietly instead of
                    // showing the failure dialog.
                    if (e is CancellationException) throw e
                    AlertDialog.Builder(context)
                        .setTitle("Subtitle search failed")
                        .setMessage(e.message ?: "Unknown error")
                        .setPositiveButton("OK", null)
                        .show()
                    return@launch
                }
                // An empty result gets its own message instead of an empty list dialog.
                if (choices.isEmpty()) {
                    AlertDialog.Builder(context)
                        .setTitle("Search online")
                        .setMessage("No subtitles found")
                        .setPositiveButton("OK", null)
                        .show()
                    return@launch
                }
                // picked is an index into choices. A non-cancelable Downloading dialog is handed
                // to runRemoteSubtitleSearch with the choice.
                AlertDialog.Builder(context)
                    .setTitle("Search online")
                    .setItems(choices.map { "${it.name} (${it.provider}, ${it.format})" }.toTypedArray()) { _, picked ->
                        val downloading = AlertDialog.Builder(context)
                            .setTitle("Subtitles")
                            .setMessage("Downloading…")
                            .setCancelable(false)
                            .show()
                        scope.launch {
                            runRemoteSubtitleSearch(
                                token, movieId, choices[picked], userId, player, title, downloading,
                                context, serverSubtitleTracks, controlsVisible, playerViewRef,
                            )
                        }
                    }
                    .show()
            }
        }
        .show()
}
