/*
 * Each request is routed through handle under one lock, so the round field that newRound, vote and
 * reveal read and replace is never changed by two calls at once. Votes and reveals need a round
 * opened first through /api/round/new, and reset clears it. Every reply goes through ok or fail,
 * and ok always returns the whole current round, or null, via Round.toJson with its counts freshly
 * computed. A reveal fixes winnerId once, so repeated reveals return the same winner.
 */
package me.welnebex.fanflix.tv2.stubs

// Stand-in for the shared Movie Night service at MOVIE_NIGHT_BASE, for tests and the start only.
// It keeps one round at a time in memory, in the JSON shape MovieNightScreen.kt reads: a new
// round replaces the last, each profile has one locked vote, and the reveal picks the movie with
// the most votes (the earlier contender on a tie).

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class MovieNightServer {
    private val server = startStubServer("movie-night", ::handle)
    val url: String = "http://127.0.0.1:${server.address.port}"

    private val lock = Any()
    private var round: Round? = null

    /** No round is open after a reset. */
    fun reset() = synchronized(lock) {
        round = null
    }

    private fun handle(call: StubCall) = synchronized(lock) {
        when {
            call.method == "GET" && call.path == "/api/round" -> ok(call)
            call.method == "POST" && call.path == "/api/round/new" -> newRound(call)
            call.method == "POST" && call.path == "/api/vote" -> vote(call)
            call.method == "POST" && call.path == "/api/reveal" -> reveal(call)
            else -> fail(call, 404, "Not found")
        }
    }

    private fun newRound(call: StubCall) {
        val body = call.bodyJson()
        val movies = body["movies"]?.jsonArray.orEmpty().map { it.jsonObject }
        if (movies.size < 2) return fail(call, 400, "A round needs at least two movies.")
        round = Round(
            id = UUID.randomUUID().toString().replace("-", "").take(12),
            createdBy = body["created_by"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            movies = movies,
        )
        ok(call)
    }

    private fun vote(call: StubCall) {
        val current = round ?: return fail(call, 404, "No Movie Night round is open.")
        val body = call.bodyJson()
        val userId = body["user_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val movieId = body["movie_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        when {
            current.revealed -> fail(call, 409, "This round has already been revealed.")
            userId.isBlank() -> fail(call, 400, "A vote needs a user_id.")
            current.votes.containsKey(userId) -> fail(call, 409, "You already voted in this round.")
            current.movies.none { it["id"]?.jsonPrimitive?.contentOrNull == movieId } -> fail(call, 400, "That movie is not in this round.")
            else -> {
                current.votes[userId] = Vote(body["user_name"]?.jsonPrimitive?.contentOrNull.orEmpty(), movieId)
                ok(call)
            }
        }
    }

    private fun reveal(call: StubCall) {
        val current = round ?: return fail(call, 404, "No Movie Night round is open.")
        if (current.votes.isEmpty()) return fail(call, 409, "No votes yet.")
        if (!current.revealed) {
            val counts = current.counts()
            current.winnerId = current.movieIds().maxBy { counts[it] ?: 0 }
            current.revealed = true
        }
        ok(call)
    }

    private fun ok(call: StubCall) = call.json(
        200,
        buildJsonObject {
            put("ok", true)
            put("round", round?.toJson() ?: JsonNull)
        },
    )

    private fun fail(call: StubCall, status: Int, message: String) = call.json(
        status,
        buildJsonObject {
            put("ok", false)
            put("error", message)
        },
    )

    private class Vote(val userName: String, val movieId: String)

    private class Round(val id: String, val createdBy: String, val movies: List<JsonObject>) {
        val votes = linkedMapOf<String, Vote>()
        var revealed = false
        var winnerId = ""

        fun movieIds() = movies.map { it["id"]?.jsonPrimitive?.contentOrNull.orEmpty() }

        fun counts(): Map<String, Int> = movieIds().associateWith { id -> votes.values.count { it.movieId == id } }

        fun toJson(): JsonElement = buildJsonObject {
            put("id", id)
            put("created_by", createdBy)
            put("revealed", revealed)
            put("winner_id", winnerId)
            put("movies", JsonArray(movies))
            putJsonObject("votes") {
                votes.forEach { (userId, vote) ->
                    putJsonObject(userId) {
                        put("user_name", vote.userName)
                        put("movie_id", vote.movieId)
                    }
                }
            }
            putJsonObject("counts") {
                counts().forEach { (movieId, count) -> put(movieId, count) }
            }
        }
    }
}
