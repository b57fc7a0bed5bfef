/*
 * Tests each tool on the side rail inside the running, signed-in app, against the stub media, woke
 * and movie-night servers. open focuses a rail entry and presses the centre key, as a remote
 * would. type replaces the text of the single text field, and texts and textAfter read the
 * screen's text nodes in layout order, so a value shown after its label can be picked out. Several
 * tests grow the library or change a stub server's state and then recreate the activity so the app
 * loads again.
 */
package me.welnebex.fanflix.tv2

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import java.net.URL
import java.time.LocalDate
import java.util.Locale
import me.welnebex.fanflix.tv2.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each rail tool opened from the side rail in the running app, against the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class ToolsTest {
    @get:Rule
    val app = TvAppRule()

    /**
     * Opens a rail entry as the remote does: focus on it, then the centre key. The Woke-O-Matic
     * and Roulette entries draw their own marks with no label; they sit just above and below Genres.
     */
    private fun open(tool: String) {
        app.waitForText("Continue Watching")
        // Home moves focus into its page 80 ms after it loads: that happens before the test moves
        // focus to the rail, not after.
        app.compose.mainClock.advanceTimeBy(500)
        // Only the two unlabelled tools have a step; for any other tool the lookup gives null and
        // the entry with that description is focused directly.
        val step = mapOf("Woke-O-Matic" to KeyEvent.KEYCODE_DPAD_UP, "Roulette" to KeyEvent.KEYCODE_DPAD_DOWN)[tool]
        app.compose.onNode(hasContentDescription(if (step == null) tool else "Genres").and(hasClickAction())).requestFocus()
        step?.let { app.press(it) }
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun type(text: String) {
        app.waitFor { app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The text is replaced, not appended, so each call sets the whole query, and waitForIdle
        // lets the results recompose.
        app.compose.onNode(hasSetTextAction()).performTextReplacement(text)
        app.compose.waitForIdle()
    }

    /** Clicks the first clickable node labelled exactly so (not a text field holding it). */
    private fun clickExact(text: String) {
        // Leaving out text fields keeps a query that equals a suggestion from matching its own
        // field.
        val target = hasText(text, substring = false).and(hasClickAction()).and(hasSetTextAction().not())
        app.waitFor { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(target)[0].performClick()
        app.compose.waitForIdle()
    }

    /** Every text on screen in layout order. */
    private fun texts(): List<String> = app.compose
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Reads the text offset places after the first occurrence of the label. If the label is not
     * shown, indexOf gives -1, so offset 1 reads the first text on screen.
     */
    private fun textAfter(label: String, offset: Int = 1) = texts().let { it[it.indexOf(label) + offset] }

    /** Adds 80 movies titled "Extra N" to the library and restarts the app on it. */
    private fun growLibrary() {
        app.media.addMovies(80)
        app.waitForText("Continue Watching")
        // The activity is recreated so that the app loads the library again, added titles
        // included.
        app.compose.activityRule.scenario.recreate()
    }

    private fun assertDetailsOf(title: String) {
        app.waitForText("BACK to return")
        assertTrue(app.isShown(title, substring = false))
    }

    @Test
    fun searchListsTitleAndGenreMatches() {
        growLibrary()
        open("Search")
        app.waitForText("Start typing a movie title or genre.")
        type("western")
        app.waitForText("4 matches")
        // Down moves from the search field into the results and focuses the first match.
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        app.waitFor {
            app.compose.onAllNodes(isFocused().and(hasContentDescription("The Good, the Bad and the Ugly"))).fetchSemanticsNodes().isNotEmpty()
        }
        type("aliens")
        app.waitForText("1 matches")
        type("extra")
        app.waitForText("70 matches")
        type("zzz")
        app.waitForText("No matching movies found.")
        // A blank query counts as empty and brings back the prompt.
        type(" ")
        app.waitForText("Start typing a movie title or genre.")
    }

    @Test
    fun wokeSearchOpensTitlesWhoseMeterLoadsScansOrIsUnavailable() {
        growLibrary()
        open("Woke-O-Matic")
        app.waitForText("Start typing a movie title.")
        type("extra")
        app.waitForText("48 matches")
        // Matches use the year as well as the title, and two titles are from 1995.
        type("1995")
        app.waitForText("2 matches")
        app.clickDescribed("Heat")
        // Heat's meter shows as soon as it opens, while Forrest Gump shows a score only after
        // Press to scan runs.
        app.waitForText("Not Woke")

        app.press(KeyEvent.KEYCODE_BACK)
        type("gump")
        app.waitForText("1 match", substring = false)
        app.clickDescribed("Forrest Gump")
        app.click("Press to scan")
        app.waitForText("Mildly Woke")
        assertTrue(app.isShown("2.5", substring = false))

        app.press(KeyEvent.KEYCODE_BACK)
        // With the woke server down, opening a title shows Unavailable instead of a score.
        StubServers.woke.down = true
        type("aliens")
        app.clickDescribed("Aliens")
        app.waitForText("Unavailable")
    }

    @Test
    fun genresSelectTheFirstAndShowEachGenresMovies() {
        open("Genres")
        // Genres opens on Action, the first genre, with its nine movies.
        app.waitForText("Action • 9 movies")
        assertTrue(app.isShown("Adventure", substring = false))
        assertTrue(app.isShown("Aliens", substring = false))
        assertFalse(app.isShown("Apollo 13", substring = false))
        app.click("Comedy")
        app.waitForText("Comedy • 6 movies")
        assertTrue(app.isShown("His Girl Friday", substring = false))
    }

    @Test
    fun decadesStartOnTheLatestAndFocusSelectsOne() {
        open("Decades")
        // Decades opens on the latest decade, the 2000s, which holds one movie.
        app.waitForText("2000s • 1 movies")
        assertTrue(app.isShown("Ocean's Eleven", substring = false))
        // Right from the rail reaches the grid, Up a chip above it, Right the next chip: each
        // chip that takes focus selects its decade.
        val focusedChip = {
            app.waitFor { app.compose.onAllNodes(isFocused().and(hasText("0s", substring = true))).fetchSemanticsNodes().isNotEmpty() }
            app.compose.onNode(isFocused()).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        }
        // Right from the rail lands in the grid, and Up then reaches a chip above it. focusedChip
        // waits for a focused node whose text contains 0s, which every decade chip has.
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP)
        val chip = focusedChip()
        app.waitForText("$chip • ")
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.waitFor { focusedChip() != chip }
        // The header follows the newly focused chip, so focus alone selects a decade.
        app.waitForText("${focusedChip()} • ")
        assertTrue(app.isShown("1920s", substring = false))
    }

    @Test
    fun rouletteSpinsOnOpenAndOpensTheChosenMovie() {
        open("Roulette")
        app.waitForText("SPIN AGAIN")
        // The clock stands still between waits, so the new spin shows before it ends.
        app.compose.mainClock.autoAdvance = false
        app.click("SPIN AGAIN")
        app.waitForText("SPINNING...")
        app.waitForText("SPIN AGAIN")
        // The chosen title is the text right after THE WHEEL CHOSE.
        val chosen = textAfter("THE WHEEL CHOSE")
        app.click("OPEN MOVIE")
        assertDetailsOf(chosen)
    }

    @Test
    fun doubleFeatureShowsAPairWithItsReasonAndRuntime() {
        open("Double Feature")
        app.waitForText("TOTAL RUNTIME")
        // Each feature's runtime is the fourth text after its label, given in minutes. For 110 and
        // 95 minutes, the total line reads 3h 25m.
        val minutes = { label: String -> textAfter(label, 4).removeSuffix(" min").toInt() }
        val total = minutes("FIRST FEATURE") + minutes("SECOND FEATURE")
        assertTrue(app.isShown("TOTAL RUNTIME  ${total / 60}h ${total % 60}m", substring = false))
        // One of the three reason sentences must be shown for the pair.
        assertTrue(texts().any { it.matches(Regex("A .+ pairing with a similar mood\\.|Two different picks .+|A fresh FanFlix pairing for tonight\\.")) })

        val pair = { textAfter("FIRST FEATURE") to textAfter("SECOND FEATURE") }
        val first = pair()
        // A new pick can repeat the shown pair, so up to five picks are tried until the pair
        // differs.
        repeat(5) { if (pair() == first) app.click("PICK ANOTHER PAIR") }
        assertNotEquals(first, pair())

        val (shownFirst, _) = pair()
        app.click("OPEN FIRST")
        assertDetailsOf(shownFirst)
        // After BACK the tool shows again, and the second feature is read from the screen anew.
        app.press(KeyEvent.KEYCODE_BACK)
        app.waitForText("TOTAL RUNTIME")
        val (_, shownSecond) = pair()
        app.click("OPEN SECOND")
        assertDetailsOf(shownSecond)
    }

    @Test
    fun onThisDayListsTodaysPremieresOrSaysThereAreNone() {
        // 28 years back from any date is the same month and day, 29 February included.
        val date = LocalDate.now().minusYears(28)
        // Called with no titles, so nothing in the library premiered on that date and the empty
        // message shows.
        app.media.premiereOn(date)
        app.waitForText("Continue Watching")
        app.compose.activityRule.scenario.recreate()
        open("On This Day")
        app.waitForText("Nothing in your FanFlix library was released on this date.")

        // Two titles premiere on that date, so the tool pages through them one at a time.
        app.media.premiereOn(date, "Heat", "Aliens")
        // Today's month and day match the premiere dates in a locale with other digits too.
        Locale.setDefault(Locale.forLanguageTag("ar"))
        app.compose.activityRule.scenario.recreate()
        open("On This Day")
        app.waitForText("1 of 2")
        app.waitForText("was released 28 years ago today")
        val shown = { listOf("Heat", "Aliens").single { app.isShown(it, substring = false) } }
        val first = shown()
        app.click("NEXT ›")
        app.waitForText("2 of 2")
        assertNotEquals(first, shown())
        // NEXT on the last title wraps to the first, and PREVIOUS on the first wraps to the last.
        app.click("NEXT ›")
        app.waitForText("1 of 2")
        app.click("‹ PREVIOUS")
        app.waitForText("2 of 2")
        val second = shown()
        app.click("OPEN MOVIE")
        assertDetailsOf(second)
    }

    @Test
    fun movieNightRunsARoundOnTheServer() {
        // Reads the current round straight from the movie-night server as JSON.
        val round = { JSONObject(URL("${StubServers.movieNight.url}/api/round").readText()).getJSONObject("round") }
        // Takes the first five movie names of a round, which must hold at least five.
        val contenders = { r: JSONObject -> (0 until 5).map { r.getJSONArray("movies").getJSONObject(it).getString("name") } }
        open("Movie Night")
        app.waitForText("SHUFFLE CONTENDERS")
        val opened = round()
        contenders(opened).forEach { app.waitForText(it) }

        app.click("SHUFFLE CONTENDERS")
        // Shuffling starts a new round, seen as a new round id, with none of the old contenders.
        app.waitFor { round().getString("id") != opened.getString("id") }
        val shuffled = contenders(round())
        assertTrue(shuffled.none { it in contenders(opened) })
        shuffled.forEach { app.waitForText(it) }

        // clickExact clicks the first VOTE button, so the vote goes to the first contender, who
        // then wins the reveal.
        clickExact("VOTE")
        app.waitForText("1 vote locked in.")

        // An open round with a vote is kept when the tool opens again.
        app.clickDescribed("Home")
        open("Movie Night")
        app.waitForText("VOTE LOCKED")
        assertEquals(shuffled, contenders(round()))

        app.click("REVEAL WINNER")
        app.waitForText("WINNER: ${shuffled[0]}")
        app.click("START NEW MOVIE NIGHT")
        app.waitForText("0 votes locked in.")

        // With the media server down, the tool shows TRY AGAIN, and once the server is back the
        // tool loads.
        app.media.down = true
        app.clickDescribed("Movie Night")
        app.waitForText("TRY AGAIN")
        app.media.down = false
        app.click("TRY AGAIN")
        app.waitForText("SHUFFLE CONTENDERS")
    }

    @Test
    fun sixDegreesFindsPathsToKevinBacon() {
        open("Six Degrees")
        app.waitForText("Choose a movie, then FIND PATH.")
        for ((movie, result) in listOf(
            "Apollo 13" to "Apollo 13: 1 degree from Kevin Bacon",
            "Aliens" to "Aliens: 2 degrees from Kevin Bacon",
            "Heat" to "No path to Kevin Bacon within six degrees.",
        )) {
            // type fills the search field, and clickExact then picks the matching suggestion
            // rather than the field holding the same text.
            type(movie)
            clickExact(movie)
            app.click("FIND PATH")
            app.waitForText(result)
        }
        type("Aliens")
        clickExact("Aliens")
        app.click("FIND PATH")
        // Each step of the path is shown as a movie, a dash and an actor, and clicking a step
        // opens that movie's details.
        app.waitForText("Aliens — Bill Paxton")
        app.click("Apollo 13 — Kevin Bacon")
        assertDetailsOf("Apollo 13")
    }
}
