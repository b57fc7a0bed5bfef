package me.welnebex.fanflix.tv2.stubs

// The start: a stand-in for the TV and its remote. It starts the three stub servers, prepares the
// device, launches the real MainActivity under Robolectric on a 1080p TV screen, optionally
// approves the Quick Connect code as a profile, presses remote keys, answers the image picker,
// then prints the screen's text and writes target/fanflix-screen.png. Not part of the normal test
// run; see the README:
//   mvn -B test -Dtest=RunFanFlix -Dfanflix.approve=Alex -Dfanflix.keys=DOWN,CENTER,text:Heat,BACK
//       -Dfanflix.avatar=/path/to/image.png

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import me.welnebex.fanflix.tv2.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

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
        file.outputStream().use {
            compose.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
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
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Lets real time pass for the network threads while the main looper and the Compose clock
     * keep up, and answers whatever the app started meanwhile.
     */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeBy(100)
            answerStartedActivities()
        }
    }

    private fun answerStartedActivities() {
        val activity = shadowOf(compose.activity)
        val handled = mutableListOf<Intent>()
        while (true) {
            val started = activity.nextStartedActivityForResult ?: break
            val intent = started.intent
            handled += intent
            if (intent.action in PICKER_ACTIONS) {
                if (avatar == null) {
                    println("FanFlix: image picker opened; no -Dfanflix.avatar given, cancelling")
                    activity.receiveResult(intent, Activity.RESULT_CANCELED, null)
                } else {
                    println("FanFlix: image picker answered with $avatar")
                    activity.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(avatar)))
                }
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

    /** Every text on screen in tree order; text inside the focused node is marked with "> ". */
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
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, false) }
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
