/*
 * End-to-end tests of the TV app, driven through the Compose test rule under Robolectric on a
 * 960x540 dp screen against the stub media server, with a saved session already in place. Each
 * test starts on Home, moves with simulated remote keys or clicks, and then checks four things:
 * what is shown, which node holds focus, what the stub server now stores, and which activities
 * were started. The focus helpers poll the semantics tree rather than checking once, because focus
 * settles only some time after a key press or a page load.
 */
package me.welnebex.fanflix.tv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class AppTest {
    @get:Rule
    val app = TvAppRule()

    /**
     * Server ids of two library titles, used to read that title's user data back from the stub
     * server after a toggle.
     */
    private val heat = "9ef5428ac9f370b4c237fc77033ef704"
    private val aliens = "58dcbcf7f9285e34d6a4f804cd086a4c"

    /**
     * Posters are matched by their content description, so the title passed here is the poster's
     * description, not visible text.
     */
    private fun assertFocusedPoster(title: String) = assertFocused(hasContentDescription(title))

    /**
     * Polls for up to five seconds until one node is both focused and matching, and fails if focus
     * never settles there.
     */
    private fun assertFocused(matcher: SemanticsMatcher) = app.waitFor(5_000) {
        app.compose.onAllNodes(isFocused().and(matcher)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun savedSessionOpensHomeWithItsRowsAndDpadMovesBetweenThem() {
        app.waitForText("Continue Watching")
        app.waitForText("Alex")
        // Home opens with focus on the hero banner, which is recognised by its More details
        // button.
        assertFocusedHero()

        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertFocusedPoster("Heat")
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertFocusedPoster("Goldfinger")
        // Each further row comes into view as Down reaches it.
        for (row in listOf("Recently Added", "Forgotten Movies", "Top Rated", "Action", "Comedy", "Crime", "Science Fiction", "Horror", "Westerns")) {
            app.press(KeyEvent.KEYCODE_DPAD_DOWN)
            app.waitForText(row, substring = false)
        }
        // Two Down presses reached the first two rows and nine more reached the listed rows,
        // eleven in all, so eleven Up presses climb back to the hero.
        repeat(11) { app.press(KeyEvent.KEYCODE_DPAD_UP) }
        assertFocusedHero()
        // Left leaves the hero for the rail.
        app.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertFocused(hasContentDescription("Menu"))
    }

    /**
     * The hero counts as focused when the focused node carries the More details text.
     */
    private fun assertFocusedHero() = app.waitFor(5_000) {
        app.compose.onAllNodes(isFocused().and(hasText("More details"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun libraryPagesListTheCatalogueAndItsFlags() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Movies")
        app.waitForText("24 titles")
        app.clickDescribed("Favorites")
        app.waitForText("1 titles")
        assertTrue(app.isShown("Aliens"))
        app.clickDescribed("Watchlist")
        app.waitForText("Goldfinger")
        app.waitForText("1 titles")
    }

    @Test
    fun collectionsListIncludesTheCreatedBondCollectionAndOpensOne() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Collections")
        app.waitForText("Heist Classics")
        app.clickDescribed("James Bond Collection")
        app.waitForText("3 titles")
        assertTrue(app.isShown("Dr. No"))
        app.press(KeyEvent.KEYCODE_BACK)
        app.waitForText("2 collections")
    }

    @Test
    fun movieDetailsToggleFavoriteAndWatchlistOnTheServerAndThePageBeneath() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Favorites")
        app.waitForText("1 titles")
        app.clickDescribed("Aliens")
        // The toggles wait for the full details, which replace the listed entry once loaded.
        app.waitForText("Sigourney Weaver")
        // The title starts as a favourite, so the filled star removes it, and the label turns to
        // the hollow star once the server has accepted the change.
        app.click("★ Favorite")
        app.waitForText("☆ Favorite")
        assertFalse(app.media.userData("Alex", aliens).isFavorite)
        // BACK shows the page as the server now has it, where it was left.
        app.press(KeyEvent.KEYCODE_BACK)
        app.waitForText("0 titles")
        assertFalse(app.isShown("Aliens"))
        // After the list shrinks to nothing, some node must take focus again, so the remote still
        // has somewhere to move from.
        app.waitFor { app.compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }

        // Home's Watchlist row takes Heat once it is on the watchlist.
        app.clickDescribed("Home")
        app.clickDescribed("Heat")
        app.waitForText("Al Pacino")
        app.click("+ Watchlist")
        app.waitForText("✓ Watchlist")
        // Adding to the watchlist is stored on the server as the likes flag in the user's data for
        // that title.
        assertEquals(true, app.media.userData("Alex", heat).likes)
        app.press(KeyEvent.KEYCODE_BACK)
        app.waitFor { "Heat" in homeRow("Watchlist") }
    }

    /** The titles of the posters in the home row under [title], scrolled into view. */
    private fun homeRow(title: String): List<String> {
        // Every scrollable list is asked to scroll to the row title; lists that lack it throw, and
        // runCatching ignores those.
        val lists = app.compose.onAllNodes(hasScrollToIndexAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(title, substring = false)) } }
        // The unmerged tree keeps the title text as a node of its own, so its parent's children
        // are the row's parts.
        val titleNode = app.compose.onAllNodes(hasText(title, substring = false), useUnmergedTree = true)
            .fetchSemanticsNodes().firstOrNull() ?: return emptyList()
        val siblings = titleNode.parent?.children.orEmpty()
        fun descriptions(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::descriptions)
        // The row is the sibling just after the title, and its poster descriptions are gathered
        // depth-first; a missing title or a missing next sibling gives an empty list.
        return siblings.getOrNull(siblings.indexOfFirst { it.id == titleNode.id } + 1)?.let(::descriptions).orEmpty()
    }

    @Test
    fun resumeStartsThePlayerAndTrailersPlayLocallyOrOpenOutside() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Movies")
        app.clickDescribed("Heat")
        app.waitForText("Al Pacino")
        app.click("Resume")
        // nextStartedActivity removes the launch it returns, so each later read sees only launches
        // made after it.
        val activity = shadowOf(app.compose.activity)
        val player = activity.nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)

        // Heat has no local trailer: its trailer URL opens outside the app.
        app.click("Trailer")
        // peekNextStartedActivity does not consume the launch, so polling with it leaves the
        // trailer launch for the read that follows.
        app.waitFor { activity.peekNextStartedActivity() != null }
        val trailer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, trailer.action)
        assertEquals("https://trailers.example.org/heat-1995", trailer.dataString)

        app.press(KeyEvent.KEYCODE_BACK)
        app.clickDescribed("Aliens")
        app.waitForText("Play")
        // Aliens has a local trailer, so the same button starts the in-app player instead.
        app.click("Trailer")
        app.waitFor { activity.peekNextStartedActivity() != null }
        assertEquals(PlayerActivity::class.java.name, activity.nextStartedActivity.component?.className)
    }

    @Test
    fun castButtonOpensTheActorProfileAndItsMovies() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Movies")
        app.clickDescribed("Apollo 13")
        app.clickDescribed("Kevin Bacon")
        // The actor page's heading counts that actor's movies found in the library.
        app.waitForText("Movies in FanFlix  •  3")
        app.clickDescribed("Tremors")
        app.waitForText("Michael Gross")
        app.press(KeyEvent.KEYCODE_BACK)
        app.waitForText("Movies in FanFlix")
    }

    @Test
    fun enteringTheCastRowLandsOnItsFirstCardThoughTheRowWasLeftScrolled() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Movies")
        app.clickDescribed("Ocean's Eleven")
        app.waitForText("11 people")
        // Two Down presses move from the details buttons into the cast row, where the first card
        // takes focus.
        app.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertFocused(hasText("George Clooney"))
        // Ten Right presses reach the eleventh and last of the 11 people. Leaving with Up and
        // coming back with Down must land on the first card, not on the card that was scrolled to.
        repeat(10) { app.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertFocused(hasText("Carl Reiner"))
        app.press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)
        assertFocused(hasText("George Clooney"))
    }

    @Test
    fun menuShowsTheProfileAndRunsItsActions() {
        app.waitForText("Continue Watching")
        app.clickDescribed("Menu")
        app.waitForText("Version 0.1.0")
        val activity = shadowOf(app.compose.activity)

        // Check for Updates starts a view intent for the app's store listing.
        app.click("Check for Updates")
        val store = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=me.welnebex.fanflix.tv2", store.dataString)

        app.click("Change Avatar")
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // Writes a small image file whose exact bytes are later compared with what the server
        // stores.
        val image = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 1, 2)) }
        // Robolectric hands back the file's URI as the picker's result, as a real chooser would.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val userId = app.media.login("Alex").second
        // The upload runs in the background, so the test polls the user's primary image on the
        // server until its bytes equal the file's.
        app.waitFor {
            runCatching { URL("${app.media.url}Users/$userId/Images/Primary").readBytes() }
                .getOrNull()?.contentEquals(image.readBytes()) == true
        }

        app.clickDescribed("Menu")
        app.click("Switch Profile")
        app.waitForText("Who's watching?")
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE)
        // Switching profile removes the stored access token as well as changing the screen.
        assertFalse(prefs.contains("access_token"))
    }
}
