/*
 * Unit tests of findBaconPath, which looks for the shortest chain of shared cast members leading
 * from a source movie to a movie with Kevin Bacon in its cast. The degree counts connections,
 * where each connection pairs a movie with the actor leading onward, and a chain longer than six
 * gives null.
 */
package me.welnebex.fanflix.tv2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FindBaconPathTest {
    private val bacon = CastMember("kb", "Kevin Bacon")

    private fun actor(name: String) = CastMember("id-$name", name)

    private fun movie(id: String, vararg cast: CastMember) =
        MovieItem(id = id, title = id, year = "", posterUrl = "", castMembers = cast.toList())

    // m1 has a1, each later movie joins the previous actor to the next, the last ends at Kevin Bacon.
    private fun chain(steps: Int): List<MovieItem> {
        val actors = (1 until steps).map { actor("a$it") } + bacon
        // For steps 6 the actors are a1 to a5 and then Bacon. m1 holds a1, m2 holds a1 and a2, and
        // so on until m6 holds a5 and Bacon, which gives six connections from m1.
        return listOf(movie("m1", actors[0])) + (2..steps).map { movie("m$it", actors[it - 2], actors[it - 1]) }
    }

    @Test
    fun baconInSourceCastIsDegreeOne() {
        val source = movie("src", actor("a"), bacon)
        assertEquals(BaconPath(1, listOf(BaconConnection(source, bacon))), findBaconPath(source, listOf(source)))
    }

    @Test
    fun shortestPathWins() {
        val (a, a2, b) = listOf(actor("a"), actor("a2"), actor("b"))
        val source = movie("src", a, b)
        val long1 = movie("long1", a, a2)
        val long2 = movie("long2", a2, bacon)
        val short = movie("short", b, bacon)
        val path = findBaconPath(source, listOf(source, long1, long2, short))
        // The route through long1 and long2 takes three connections and the route through short
        // takes two, so the two-connection path is returned.
        assertEquals(BaconPath(2, listOf(BaconConnection(source, b), BaconConnection(short, bacon))), path)
    }

    @Test
    fun stopsAtSixDegrees() {
        val six = chain(6)
        assertEquals(6, findBaconPath(six.first(), six)?.degree)
        val seven = chain(7)
        assertNull(findBaconPath(seven.first(), seven))
    }

    @Test
    fun noPathGivesNull() {
        val source = movie("src", actor("a"))
        val graph = listOf(source, movie("m2", actor("a"), actor("b")), movie("m3", actor("c"), bacon))
        assertNull(findBaconPath(source, graph))
    }
}
