/*
 * Every call, and every reload, runs under one lock, so a scan storing its analysis never
 * interleaves with a read. A found title answers with its found, analyzed, title and year fields
 * merged with the stored analysis fields.
 */
package me.welnebex.fanflix.tv2.stubs

// Stand-in for the Woke-O-Matic service at WOKE_API_URL, for tests and the start only; no served
// package analyses films, so this is a plain one. Titles come from woke-titles.json: some already
// analysed, some known but not yet analysed, everything else unknown. A scan scores a known title
// from its plot keywords against the file's lexicon and stores the result.

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WokeServer {
    private val server = startStubServer("woke", ::handle)
    val url: String = "http://127.0.0.1:${server.address.port}"

    /** Test hook: when true every call answers 503. */
    @Volatile
    var down: Boolean = false

    private val lock = Any()
    private lateinit var lexicon: Map<String, List<String>>
    private lateinit var titles: List<Title>

    init {
        reset()
    }

    fun reset() = synchronized(lock) {
        val data = stubJson.parseToJsonElement(
            WokeServer::class.java.getResourceAsStream("/woke-titles.json")!!.use { it.readBytes().decodeToString() },
        ).jsonObject
        lexicon = data.getValue("lexicon").jsonObject.mapValues { (_, words) -> words.jsonArray.map { it.jsonPrimitive.content } }
        titles = data.getValue("titles").jsonArray.map { entry ->
            val title = entry.jsonObject
            Title(
                title = title.getValue("title").jsonPrimitive.content,
                year = title.getValue("year").jsonPrimitive.content,
                keywords = title.getValue("keywords").jsonArray.map { it.jsonPrimitive.content },
                analysis = title["analysis"]?.jsonObject,
            )
        }
    }

    private fun handle(call: StubCall) = synchronized(lock) {
        when {
            down -> call.json(503, buildJsonObject { put("error", "Service Unavailable") })
            call.method == "GET" && call.path == "/api/woke" -> {
                val title = find(call.param("title"), call.param("year"))
                call.json(200, title?.result() ?: buildJsonObject { put("found", false) })
            }
            call.method == "POST" && call.path == "/api/scan" -> {
                val body = call.bodyJson()
                val title = find(body["title"]?.jsonPrimitive?.contentOrNull, body["year"]?.jsonPrimitive?.contentOrNull)
                if (title == null) {
                    call.json(404, buildJsonObject { put("error", "Title not found") })
                } else {
                    title.analysis = analyse(title)
                    call.json(200, title.result())
                }
            }
            else -> call.json(404, buildJsonObject { put("error", "Not found") })
        }
    }

    /** Same title, ignoring case; a blank year matches any year. */
    private fun find(title: String?, year: String?): Title? = titles.firstOrNull {
        it.title.equals(title?.trim(), ignoreCase = true) && (year.isNullOrBlank() || it.year == year.trim())
    }

    /**
     * Each category scores 2.5 per keyword that holds one of its lexicon words, up to 10; the
     * overall score is their mean.
     */
    private fun analyse(title: Title): JsonObject {
        val hits = lexicon.mapValues { (_, words) ->
            title.keywords.filter { keyword -> words.any { keyword.contains(it, ignoreCase = true) } }
        }
        val scores = hits.mapValues { (_, matched) -> (matched.size * 2.5).coerceAtMost(10.0) }
        val overall = Math.round(scores.values.average() * 10) / 10.0
        val flagged = hits.filterValues { it.isNotEmpty() }
        return buildJsonObject {
            put("overall", overall)
            put(
                "label",
                when {
                    overall < 2 -> "Not Woke"
                    overall < 4 -> "Mildly Woke"
                    overall < 6 -> "Somewhat Woke"
                    overall < 8 -> "Woke"
                    else -> "Very Woke"
                },
            )
            scores.forEach { (category, score) -> put(category, score) }
            put(
                "reason",
                if (flagged.isEmpty()) {
                    "No flagged themes among ${title.keywords.size} plot keywords."
                } else {
                    "Flagged themes: " + flagged.entries.joinToString("; ") { (category, matched) -> "${matched.joinToString(", ")} ($category)" } + "."
                },
            )
            put(
                "confidence",
                when {
                    title.keywords.size >= 8 -> "high"
                    title.keywords.size >= 4 -> "medium"
                    else -> "low"
                },
            )
            put("analysis_updated", LocalDate.now().toString())
        }
    }

    private class Title(val title: String, val year: String, val keywords: List<String>, var analysis: JsonObject?) {
        fun result() = JsonObject(
            mapOf(
                "found" to JsonPrimitive(true),
                "analyzed" to JsonPrimitive(analysis != null),
                "title" to JsonPrimitive(title),
                "year" to JsonPrimitive(year.toInt()),
            ) + analysis.orEmpty(),
        )
    }
}
