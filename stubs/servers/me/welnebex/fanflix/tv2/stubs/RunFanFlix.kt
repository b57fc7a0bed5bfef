/*
 * Everything runs through the settle loop. Each step advances the clocks, answers the activities
 * the app started, and hands back a finished front activity, so key presses and the Quick Connect
 * approval always interleave with app time. The shared state is front and frontIntent. While front
 * is set, its window is the one that gets keys (when no dialog shows), gives the screen text and
 * is drawn for the screenshot. returnFromFront clears it.
 */
package me.welnebex.fanflix.tv2.stubs

// The start: a stand-in for the TV and its remote. It starts the three stub servers, prepares the
// device, launches the real MainActivity under Robolectric on a 1080p TV screen, optionally
// approves the Quick Connect code as a profile, presses remote keys, answers the image picker,
// brings up the app's own activities (the player) in front and hands their result back, then
// prints the screen's text and writes target/fanflix-screen.png. Not part of the normal test run;
// see the README:
//   mvn -B test -Dtest=RunFanFlix -Dfanflix.approve=Alex -Dfanflix.keys=DOWN,CENTER,text:Heat,BACK
//       -Dfanflix.avatar=/path/to/image.png

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import me.welnebex.fanflix.tv2.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunFanFlix {
    private val device = object : ExternalResource() {
        override fun before() {
            StubServers.start()
            StubServers.prepareDevice(ApplicationProvider.getApplicationContext())
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    private val approveAs = System.getProperty("fanflix.approve")?.takeIf { it.isNotBlank() }
    private val keys = System.getProperty("fanflix.keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    private val avatar = System.getProperty("fanflix.avatar")?.takeIf { it.isNotBlank() }?.let(::File)

    // The app's own activity in front of MainActivity (the player) and the intent that started
    // it; null while MainActivity is in front.
    private var front: ActivityController<out Activity>? = null
    private var frontIntent: Intent? = null
    private val inFront: Activity get() = front?.get() ?: compose.activity

    @Test
    fun run() {
        // The clock moves only when told to, so endless animations never block a wait.
        compose.mainClock.autoAdvance = false
        settle(2_000)
        approveAs?.let(::approveQuickConnect)
        for (key in keys) {
            println("FanFlix: press $key")
            press(key)
            settle(1_500)
        }
        settle(1_000)
        println("FanFlix: screen text\n" + screenText().joinToString("\n"))
        val file = File("target/fanflix-screen.png").absoluteFile
        file.parentFile.mkdirs()
        // With the player in front there are two windows, which the Compose capture can't take
        // on this JDK: the player's window is drawn instead.
        val image = front?.get()?.window?.decorView?.let { decor ->
            Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        } ?: compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("FanFlix: screenshot $file")
    }

    /** Reads the code off the screen, as a user would, and approves it on the "other device". */
    private fun approveQuickConnect(profile: String) {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            val texts = screenText()
            val candidates = texts.mapNotNull { text -> text.filter(Char::isDigit).takeIf { it.length == 6 } } +
                Regex("\\d(?:[\\s-]?\\d){5}").findAll(texts.joinToString(" ")).map { it.value.filter(Char::isDigit) }
            val code = candidates.firstOrNull { StubServers.media.approveQuickConnect(it, profile) }
            if (code != null) {
                println("FanFlix: approved Quick Connect code $code as $profile")
                settle(4_000)
                return
            }
            settle(500)
        }
        error("No Quick Connect code showed within a minute. Screen:\n" + screenText().joinToString("\n"))
    }

    private fun press(key: String) {
        if (key.startsWith("text:")) {
            compose.onNode(isFocused()).performTextInput(key.removePrefix("text:"))
            return
        }
        val code = when (key.uppercase()) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "CENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
            "BACK" -> KeyEvent.KEYCODE_BACK
            "MENU" -> KeyEvent.KEYCODE_MENU
            else -> error("Unknown key $key: use UP, DOWN, LEFT, RIGHT, CENTER, BACK, MENU or text:...")
        }
        // A dialog that shows takes the keys, else the activity in front.
        val dispatch: (KeyEvent) -> Boolean = shownDialog()?.let { it::dispatchKeyEvent } ?: inFront::dispatchKeyEvent
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatch(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Lets real time pass for the network threads, a 50 ms step at a time, while the main looper's
     * clock (which the player follows) and the Compose clock keep up, and answers whatever the app
     * started or finished meanwhile. Steps are counted rather than the time, so bringing up an
     * activity, which takes a while, leaves the app as many steps after it.
     */
    private fun settle(millis: Long) {
        repeat((millis / 50).toInt()) {
            step()
            answerStartedActivities()
            returnFromFront()
        }
    }

    private fun step() {
        Thread.sleep(50)
        // Each step moves the looper and Compose clocks 100 ms for 50 ms of real sleep, so app
        // time runs at twice the wall clock, unlike on a device; settle(2_000) is 40 steps, which
        // is 4 s of app time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
    }

    /** Brings the app's own activity up in front of MainActivity, which stops, as the system would. */
    private fun bringToFront(intent: Intent) {
        println("FanFlix: app started $intent; it comes to the front")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        front = Robolectric.buildActivity(type, intent).setup()
        frontIntent = intent
    }

    /**
     * Once the activity in front has finished, its result goes back to MainActivity, which comes
     * to the front again; then the player's stop report is awaited on the media server.
     */
    private fun returnFromFront() {
        val controller = front ?: return
        val activity = controller.get()
        if (!activity.isFinishing) return
        val player = findPlayerView(activity.window.decorView)?.player
        val itemId = player?.currentMediaItem?.mediaId
        println("FanFlix: ${activity.javaClass.simpleName} finished; MainActivity comes to the front")
        controller.pause()
        shadowOf(compose.activity).receiveResult(frontIntent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Stopped, the player pauses; where it stands then is what its stop report sends.
        controller.stop()
        val stoppedAt = player?.currentPosition ?: 0L
        controller.destroy()
        front = null
        val profile = approveAs ?: return
        if (itemId.isNullOrEmpty()) return
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val held = StubServers.media.userData(profile, itemId)
            if (held.playbackPositionTicks == stoppedAt * 10_000L || held.played) {
                println("FanFlix: the media server holds ${player.mediaMetadata.title} at ${clock(held.playbackPositionTicks / 10_000L)}, played ${held.played}")
                return
            }
            step()
        }
        println("FanFlix: no stop report reached the media server")
    }

    private fun answerStartedActivities() {
        val activity = shadowOf(compose.activity)
        val handled = mutableListOf<Intent>()
        while (true) {
            val started = activity.nextStartedActivityForResult ?: break
            val intent = started.intent
            handled += intent
            // No picker is ever shown: the result comes back within the same step, and it is
            // cancelled when no avatar file is given.
            if (intent.action in PICKER_ACTIONS) {
                if (avatar == null) {
                    println("FanFlix: image picker opened; no -Dfanflix.avatar given, cancelling")
                    activity.receiveResult(intent, Activity.RESULT_CANCELED, null)
                } else {
                    println("FanFlix: image picker answered with $avatar")
                    activity.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(avatar)))
                }
            } else if (intent.component?.packageName == compose.activity.packageName) {
                bringToFront(intent)
            } else {
                println("FanFlix: app started $intent")
            }
        }
        val application = shadowOf(compose.activity.application)
        while (true) {
            val started = application.nextStartedActivity ?: break
            if (handled.none { it.filterEquals(started) }) println("FanFlix: app started $started")
        }
    }

    /**
     * Every text on the screen in front, in tree order; text inside the focused node is marked with
     * "> ". The player adds a line for what its video view shows, and a dialog that shows adds its
     * title, message, items and buttons.
     */
    private fun screenText(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode, inFocus: Boolean) {
            val focused = inFocus || node.config.getOrNull(SemanticsProperties.Focused) == true
            val mark = if (focused) "> " else ""
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "$mark[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += mark + it.text }
            // What a node clears (content hidden under another) is not read, as accessibility does.
            if (!node.config.isClearingSemantics) node.children.forEach { walk(it, focused) }
        }
        val decor = inFront.window.decorView
        composeRoots(decor).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, false) }
        findPlayerView(decor)?.player?.let { lines += videoLine(it) }
        shownDialog()?.let { lines += dialogLines(it) }
        return lines
    }

    private fun composeRoots(view: View): List<RootForTest> = (view as? RootForTest)?.let(::listOf)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } }.orEmpty()

    private fun findPlayerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayerView(group.getChildAt(it)) } }

    /** The title, where playback stands, its state and the subtitle track shown. */
    private fun videoLine(player: Player): String {
        val state = when {
            player.isPlaying -> "playing"
            player.playbackState == Player.STATE_BUFFERING -> "buffering"
            player.playbackState == Player.STATE_ENDED -> "ended"
            else -> "paused"
        }
        val subtitle = player.currentTracks.groups
            .firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.label ?: "off"
        return "[video] ${player.mediaMetadata.title}  ${clock(player.currentPosition)} / ${clock(player.duration)}  $state  subtitles: $subtitle"
    }

    private fun clock(millis: Long) = if (millis == C.TIME_UNSET) "--:--" else
        "%d:%02d:%02d.%d".format(millis / 3_600_000, millis / 60_000 % 60, millis / 1_000 % 60, millis / 100 % 10)

    private fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun dialogLines(dialog: Dialog): List<String> {
        val alert = dialog as? AlertDialog ?: return listOf("[dialog]")
        val lines = mutableListOf("[dialog] ${shadowOf(alert).title}")
        shadowOf(alert).message?.takeIf { it.isNotBlank() }?.let { lines += it.toString() }
        alert.listView?.let { list ->
            for (position in 0 until list.adapter.count) {
                val mark = if (list.hasFocus() && list.selectedItemPosition == position) "> " else ""
                lines += mark + list.adapter.getItem(position)
            }
        }
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { alert.getButton(it) }
            .filter { it.visibility == View.VISIBLE }
            .forEach { lines += (if (it.isFocused) "> " else "") + "[${it.text}]" }
        return lines
    }

    private companion object {
        val PICKER_ACTIONS = setOf(
            Intent.ACTION_GET_CONTENT,
            Intent.ACTION_OPEN_DOCUMENT,
            Intent.ACTION_PICK,
            "android.provider.action.PICK_IMAGES",
        )
    }
}
