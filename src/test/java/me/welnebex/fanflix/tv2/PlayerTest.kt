/*
 * Tests the video player activity, launched straight from its intent with a saved session against
 * the stub servers. signIn stores the stub server's token and user id before any launch. play then
 * opens the activity and finds its Player in the view tree, and waitFor moves the main looper's
 * clock by hand so that playback, subtitle loading and dialogs make progress. The tests cover
 * resuming and reporting the stop position, choosing server subtitle tracks from the MENU dialog,
 * downloading an online subtitle, and what a failed or abandoned download shows.
 */
package me.welnebex.fanflix.tv2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.time.Duration
import me.welnebex.fanflix.tv2.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The player as the app opens it, with Alex's saved session, against the stub media server. No
 * compose rule: the player's effects run on the app's own main-thread dispatcher, and the main
 * looper's clock is moved by hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class PlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val apollo13 = MovieItem("8a5a6741f65e3aa10aa28f3225195f2e", "Apollo 13", "1995", posterUrl = "")
    private lateinit var scenario: ActivityScenario<PlayerActivity>

    @Before
    fun signIn() {
        // The stub servers are started, then emptied of earlier state, and the device is prepared
        // for them before logging in.
        StubServers.start()
        StubServers.reset()
        StubServers.prepareDevice(context)
        val (token, userId) = StubServers.media.login("Alex")
        // The player reads this saved session when it launches, so it is written with commit
        // before any test calls play.
        context.getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE).edit()
            .putString("access_token", token).putString("user_id", userId).commit()
    }

    /** Closes the player, then runs what it left posted on the main looper (see [TvAppRule]). */
    @After
    fun close() {
        // scenario is set only by play, so every test must call play before this runs.
        scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun play(movie: MovieItem): Player {
        scenario = ActivityScenario.launchActivityForResult(PlayerActivity.createIntent(context, movie))
        lateinit var player: Player
        // onActivity runs on the main thread; the PlayerView is found by a depth-first walk of the
        // decor view and must already hold a player.
        scenario.onActivity { player = it.window.decorView.findPlayerView()!!.player!! }
        return player
    }

    private fun View.findPlayerView(): PlayerView? = this as? PlayerView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findPlayerView() } }

    /** Moves the main looper's clock on (the player and the screen follow it) until [condition]. */
    private fun waitFor(condition: () -> Boolean) {
        // Fails with an exception after 15 seconds of real time.
        val until = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "Condition not met in time" }
            // Each pass moves the looper clock on by 20 ms and sleeps 10 ms of real time, so work
            // on other threads, such as the stub server's replies, can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * A full key press, down and then up, sent through the activity as the remote would send it.
     */
    private fun press(keyCode: Int) = scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun dialogTitled(title: String): AlertDialog {
        // Polls until the newest dialog is showing with this title, so an older dialog with
        // another title never matches.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun subtitles(player: Player) = player.currentMediaItem?.localConfiguration?.subtitleConfigurations.orEmpty()

    /**
     * The label of the selected text track's first format, or null while no subtitle is selected.
     */
    private fun selectedSubtitle(player: Player) = player.currentTracks.groups
        .firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.label

    /** MENU, then "Search online…": the remote results' dialog. */
    private fun searchOnline(player: Player): AlertDialog {
        // The menu is opened only once both server tracks are attached; item 2, after the two
        // tracks, opens the online search.
        waitFor { subtitles(player).size == 2 }
        press(KeyEvent.KEYCODE_MENU)
        shadowOf(dialogTitled("Subtitles")).clickOnItem(2)
        return dialogTitled("Search online")
    }

    @Test
    fun resumesAtTheResumePointAndReportsTheStopPosition() {
        val heat = "9ef5428ac9f370b4c237fc77033ef704"
        // resumeTicks counts 10,000 ticks per millisecond, so 30,000,000 ticks resume at 3,000 ms,
        // and the check allows up to 400 ms of playback before it runs.
        val player = play(MovieItem(heat, "Heat", "1995", posterUrl = "", resumeTicks = 30_000_000L))
        waitFor { player.isPlaying }
        assertTrue(player.currentPosition in 3_000L..3_400L)
        waitFor { player.currentPosition >= 3_500L }
        val stoppedAt = player.currentPosition
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        scenario.close()
        // The stop position is reported in ticks, so a stop at 3,500 ms is expected as 35,000,000.
        // Closing the scenario is what lets the report go out.
        waitFor { StubServers.media.userData("Alex", heat).playbackPositionTicks == stoppedAt * 10_000L }
    }

    @Test
    fun serverSubtitleTracksAreAppliedAndMenuSelectsOne() {
        val player = play(apollo13)
        waitFor { subtitles(player).size == 2 }
        assertEquals(listOf("English", "Español"), subtitles(player).map { it.label })
        // The track's URI is fetched from the stub server to check that it serves the subtitle
        // text.
        assertTrue(URL(subtitles(player)[0].uri.toString()).readText().contains("Houston, we have a problem."))
        press(KeyEvent.KEYCODE_MENU)
        shadowOf(dialogTitled("Subtitles")).clickOnItem(1)
        waitFor { selectedSubtitle(player) == "Español" }
    }

    @Test
    fun remoteSubtitleIsDownloadedAndSelected() {
        val player = play(apollo13)
        val results = searchOnline(player)
        assertEquals("Apollo.13.1995.EN.SDH (Podnapisi, srt)", results.listView.adapter.getItem(0))
        // Picking the first result downloads it, adds a third track and selects it, and the
        // results dialog closes.
        shadowOf(results).clickOnItem(0)
        waitFor { selectedSubtitle(player) == "English (SDH)" }
        assertEquals(3, subtitles(player).size)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // A server track picked from the menu shows itself, though the download is the default.
        press(KeyEvent.KEYCODE_MENU)
        shadowOf(dialogTitled("Subtitles")).clickOnItem(0)
        waitFor { selectedSubtitle(player) == "English" }
    }

    @Test
    fun failedRemoteDownloadShowsItsMessageAndLeavingMidDownloadShowsNone() {
        val player = play(apollo13)
        val results = searchOnline(player)
        StubServers.media.down = true
        shadowOf(results).clickOnItem(0)
        // The server's HTTP reason phrase becomes the dialog message, and the track list stays at
        // the two server tracks.
        assertEquals("Service Unavailable", shadowOf(dialogTitled("Subtitle download failed")).message)
        assertEquals(2, subtitles(player).size)

        // Leaving the player mid-download is no failure.
        StubServers.media.down = false
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(searchOnline(player)).clickOnItem(0)
        val downloading = ShadowAlertDialog.getLatestAlertDialog()
        // Waits until the download request has reached the server, so that closing the player
        // happens mid-download.
        waitFor { StubServers.media.requestLog.any { it.startsWith("POST /Items/") && "/RemoteSearch/Subtitles/" in it } }
        scenario.close()
        waitFor { !downloading.isShowing }
        // The same progress dialog is still the latest one, so no failure dialog appeared after
        // the close.
        assertSame(downloading, ShadowAlertDialog.getLatestAlertDialog())
    }
}
