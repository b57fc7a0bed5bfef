/*
 * Tests sign-in when the app starts with no saved session. The cases are Quick Connect codes, a
 * refused saved token, and the error screen shown when the server is down. The test reads the
 * shown code from the screen, approves it on the stub server for a profile, and checks the saved
 * preferences after each step. recreate restarts the activity so that it reads the preferences
 * again.
 */
package me.welnebex.fanflix.tv2

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class SignInTest {
    @get:Rule
    val app = TvAppRule(signedInAs = null)

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE)

    private fun shownCode(): String {
        // A Quick Connect code is any text node made of exactly six digits.
        val isCode = SemanticsMatcher("a Quick Connect code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
        }
        app.waitFor { app.compose.onAllNodes(isCode).fetchSemanticsNodes().isNotEmpty() }
        return app.compose.onAllNodes(isCode).texts().first()
    }

    private fun SemanticsNodeInteractionCollection.texts() =
        fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun quickConnectSignsInWithAFreshCodeOnceApprovedElsewhere() {
        app.waitForText("FanFlix Home")
        val firstCode = shownCode()
        // Choosing a profile asks for a fresh code; the old one no longer signs in.
        app.click("Sam")
        // The new code arrives asynchronously, so the test waits until the shown code differs from
        // the first one.
        app.waitFor { shownCode() != firstCode }
        val code = shownCode()
        assertNotEquals(firstCode, code)
        // Approval happens on the stub server, as it would from another device, and the app must
        // notice it on its own, so the wait for Home below allows 30 seconds.
        assertTrue(app.media.approveQuickConnect(code, "Sam"))

        app.waitForText("Continue Watching", timeoutMillis = 30_000)
        app.waitForText("Sam")
        assertTrue(prefs.contains("access_token"))
        // Sam has nothing on the watchlist, so that row is left out.
        assertFalse(app.isShown("Watchlist", substring = false))
    }

    @Test
    fun refusedSavedSessionIsClearedAndQuickConnectShows() {
        app.waitForText("Who's watching?")
        // The stub server refuses this token, so after the restart the app must drop it and return
        // to profile choice.
        prefs.edit().putString("access_token", "refused-token").commit()
        app.compose.activityRule.scenario.recreate()

        app.waitForText("Who's watching?")
        assertFalse(prefs.contains("access_token"))
    }

    @Test
    fun serverDownShowsTheErrorAndRetryStartsOver() {
        app.waitForText("Who's watching?")
        app.media.down = true
        // Restarting while the server is down shows the error screen instead of sign-in.
        app.compose.activityRule.scenario.recreate()
        app.waitForText("Unable to reach FanFlix")

        app.media.down = false
        app.click("Retry")
        app.waitForText("Who's watching?")

        // A saved session outlives the outage: Retry goes home.
        prefs.edit().putString("access_token", app.media.login("Alex").first).commit()
        app.media.down = true
        app.compose.activityRule.scenario.recreate()
        app.waitForText("Unable to reach FanFlix")
        // Unlike the refusal above, the outage leaves the saved token in place.
        assertTrue(prefs.contains("access_token"))
        app.media.down = false
        app.click("Retry")
        app.waitForText("Continue Watching")
    }
}
