/*
 * Checks FanFlixRepository's data rules directly, with coroutines run by runTest, against the stub
 * media server, signed in through the saved preferences. The tests recompute the expected home
 * picks and genre rows from the catalogue itself. They also count the paged requests in the stub's
 * request log, set its failure counter to test retries, and check an error message and the
 * defaults used when JSON fields are missing.
 */
package me.welnebex.fanflix.tv2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import kotlinx.coroutines.test.runTest
import me.welnebex.fanflix.tv2.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository's rules against the stub media server, signed in as Alex. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val media get() = StubServers.media
    private lateinit var repository: FanFlixRepository

    @Before
    fun signIn() {
        StubServers.start()
        StubServers.reset()
        StubServers.prepareDevice(context)
        val (token, userId) = media.login("Alex")
        context.getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE).edit()
            .putString("access_token", token).putString("user_id", userId).commit()
        repository = FanFlixRepository(context)
    }

    @Test
    fun homeShuffleTakesTheSeasonalThenTheDailyThemeOnlyWithSixTitles() = runTest {
        val home = repository.loadHome()
        val catalog = repository.loadMovies()
        // This is the number of whole days since the epoch, and the daily theme index is that
        // count modulo 10. For example, day 20,000 picks 80s Night and day 20,003 picks Hidden
        // Gems.
        val day = System.currentTimeMillis() / 86_400_000L
        fun genre(name: String) = catalog.filter { name in it.genres }
        fun years(range: IntRange) = catalog.filter { it.year.toInt() in range }
        val seasonal = when (Calendar.getInstance()[Calendar.MONTH]) {
            Calendar.OCTOBER -> "October Fright Night" to genre("Horror")
            Calendar.DECEMBER -> "Holiday Movie Night" to catalog.filter { Regex("(?i)christmas|holiday|santa|xmas").containsMatchIn(it.title) }
            else -> null
        }
        val daily = listOf(
            "80s Night" to years(1980..1989),
            "90s Night" to years(1990..1999),
            "Quick Watch" to catalog.filter { it.runtimeMinutes!! <= 100 },
            "Hidden Gems" to catalog.filter { !it.played && (it.communityRating ?: 0f) >= 6.5f },
            "Crime Night" to genre("Crime"),
            "Sci-Fi Night" to genre("Science Fiction"),
            "Western Night" to genre("Western"),
            "Comedy Night" to genre("Comedy"),
            "Fan Favorites" to catalog.filter { (it.communityRating ?: 0f) >= 7.5f },
            "Unwatched Picks" to catalog.filter { !it.played },
        )[(day % 10).toInt()]
        // The seasonal theme is used only if it has at least six titles, then the daily theme
        // under the same rule; with neither, the whole catalogue is the pool under Fresh Shuffle.
        val (label, pool) = listOfNotNull(seasonal, daily).firstOrNull { it.second.size >= 6 } ?: ("Fresh Shuffle" to catalog)

        assertEquals(label, home.fanFlixPicksTitle)
        // Up to 14 distinct picks are expected, and fewer only when the pool itself is smaller.
        assertEquals(minOf(14, pool.size), home.fanFlixPicks.map { it.id }.distinct().size)
        assertTrue(pool.containsAll(home.fanFlixPicks))
        // The same picks in the same order all day.
        assertEquals(home.fanFlixPicks, repository.loadHome().fanFlixPicks)
    }

    @Test
    fun genreRowsHoldEachGenreInTheSameOrderAllDay() = runTest {
        val home = repository.loadHome()
        val catalog = repository.loadMovies()
        val rows = { data: HomeData ->
            mapOf(
                "Action" to data.action, "Comedy" to data.comedy, "Crime" to data.crime,
                "Science Fiction" to data.scienceFiction, "Horror" to data.horror, "Western" to data.westerns,
            )
        }
        rows(home).forEach { (genre, row) ->
            assertEquals(genre, catalog.filter { genre in it.genres }.toSet(), row.toSet())
        }
        // Loading again gives equal lists, so each genre row keeps its order between loads.
        assertEquals(rows(home), rows(repository.loadHome()))
    }

    @Test
    fun movieGraphPagesThroughTheWholeLibrary() = runTest {
        // 1500 movies: two full pages of 750, then an empty one ends the paging.
        media.addMovies(1476)
        // The 24 library titles plus the 1,476 added make 1,500.
        val graph = repository.loadMovieGraph()
        assertEquals(1500, graph.map { it.id }.distinct().size)
        assertTrue(graph.single { it.title == "Apollo 13" }.castMembers.any { it.name == "Kevin Bacon" })
        // Only listing requests that ask for People belong to the graph; startIndex and limit are
        // read from each of them.
        val pages = media.requestLog.filter { it.startsWith("GET /Items?") && "fields=People" in it }.map { request ->
            listOf("startIndex", "limit").map { Regex("$it=(\\d+)").find(request)!!.groupValues[1].toInt() }
        }
        assertEquals(listOf(listOf(0, 750), listOf(750, 750), listOf(1500, 750)), pages)
    }

    @Test
    fun movieGraphTriesEachPageThreeTimes() = runTest {
        // The stub fails the next two listings, so the third try at the first page succeeds and
        // all 24 titles load.
        media.failItemListings = 2
        assertEquals(24, repository.loadMovieGraph().size)

        media.failItemListings = 4
        assertTrue(runCatching { FanFlixRepository(context).loadMovieGraph() }.isFailure)
        // With four failures queued, three tries use up three of them and the load fails, leaving
        // one unused.
        assertEquals(1, media.failItemListings)
    }

    @Test
    fun setWatchlistRefusesANon2xxAnswer() = runTest {
        // A non-2xx answer, here a 404, becomes an exception whose message names the list and the
        // status code.
        val refused = runCatching { repository.setWatchlist("0".repeat(32), true) }.exceptionOrNull()
        assertEquals("Unable to update Watchlist (404)", refused?.message)
    }

    @Test
    fun parseWokeResultDefaultsMissingFields() {
        // Missing fields give zeros and empty strings, while found defaults to true and analyzed
        // to false.
        assertEquals(
            WokeResult(true, false, 0.0, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "", "", ""),
            repository.parseWokeResult(JSONObject("{}")),
        )
        // The updated field is read from the analysis_updated key.
        assertEquals("2025-02-11", repository.parseWokeResult(JSONObject("""{"analysis_updated": "2025-02-11"}""")).updated)
    }
}
