/*
 * Runs Robolectric tests against the real TV app. apply nests the Compose rule inside the device
 * setup, so server state and the saved session exist before the activity starts, and the main
 * looper is drained after it closes. The helpers act through Compose semantics and key events.
 * Those that wait poll through waitFor, which moves the app's clock between checks so delayed work
 * in the app can finish.
 */
package me.welnebex.fanflix.tv2

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import me.welnebex.fanflix.tv2.stubs.StubServers
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stub servers, prepares the device and, when [signedInAs] names a profile, saves that
 * profile's session as the app would; then launches the real MainActivity.
 */
class TvAppRule(private val signedInAs: String? = "Alex") : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val media get() = StubServers.media

    private val device = object : ExternalResource() {
        override fun before() {
            StubServers.start()
            StubServers.reset()
            val context = ApplicationProvider.getApplicationContext<Context>()
            StubServers.prepareDevice(context)
            // The auth preferences are emptied first, so no session from an earlier test survives;
            // with signedInAs null the app starts signed out.
            val prefs = context.getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE).edit().clear()
            if (signedInAs != null) {
                val (token, userId) = StubServers.media.login(signedInAs)
                prefs.putString("access_token", token).putString("user_id", userId)
            }
            // commit writes at once, before the Compose rule launches the activity that reads
            // these keys.
            prefs.commit()
        }

        // Compose's main-thread dispatcher outlives the test: what the closing activity left posted
        // on the main looper must run before Robolectric clears that looper for the next test,
        // else the dispatcher waits on the lost post and no later effect of the run starts.
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * device is the outer rule: its before runs ahead of the activity launch, and its after runs
     * only once the Compose rule has closed the activity.
     */
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(device).around(compose).apply(base, description)

    /**
     * Waits for the condition while the app's clock moves on, so its delays (focus requests,
     * polling) run; network calls run on real threads meanwhile, and the app's effects resume from
     * their answers on the main thread, as the clock moves (the v2 rule's effect dispatcher).
     */
    fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis) {
        // Each check moves the clock 50 ms, so a 500 ms delay in the app completes after about ten
        // checks.
        compose.mainClock.advanceTimeBy(50)
        condition()
    }

    fun waitForText(text: String, substring: Boolean = true, timeoutMillis: Long = 15_000): SemanticsNodeInteraction {
        waitFor(timeoutMillis) {
            // The unmerged tree is searched, so text held by a child of a merged node still
            // counts.
            compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
    }

    /**
     * Looks once, without waiting or moving the clock, so it also suits checking that text is
     * absent.
     */
    fun isShown(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun press(vararg keyCodes: Int) {
        for (keyCode in keyCodes) {
            compose.runOnUiThread {
                // Down then up reach the activity as one remote press, on the UI thread.
                compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
            }
            // Idling after each key lets focus settle before the next key goes.
            compose.waitForIdle()
        }
    }

    /** Clicks the clickable node described so (a rail button, a poster), scrolling lists to it. */
    fun clickDescribed(description: String) {
        val target = hasContentDescription(description).and(hasClickAction())
        waitFor {
            // While no match exists, each list that can scroll to an index is asked to bring the
            // target in; a list without it throws, and runCatching moves on to the next list.
            if (compose.onAllNodes(target).fetchSemanticsNodes().isEmpty()) {
                val lists = compose.onAllNodes(hasScrollToIndexAction())
                lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(target) } }
            }
            compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(target)[0].performClick()
        compose.waitForIdle()
    }

    fun click(text: String) {
        waitForText(text)
        // Unlike waitForText, this lookup uses the merged tree, and of several matches the first
        // is clicked.
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
        compose.waitForIdle()
    }
}
