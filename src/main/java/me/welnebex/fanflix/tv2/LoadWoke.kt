/*
 * Looks up a movie's woke rating by title and year with a single GET request and passes the JSON
 * reply to the repository to parse.
 */
package me.welnebex.fanflix.tv2

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun fetchWoke(movie: MovieItem, repository: FanFlixRepository): WokeResult {
    // Encoding keeps spaces or ampersands in a title from breaking the query string.
    val title = URLEncoder.encode(movie.title, "UTF-8")
    val year = URLEncoder.encode(movie.year, "UTF-8")
    val connection = (URL("${FanFlixRepository.WOKE_API_URL}/api/woke?title=$title&year=$year").openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 3500
        readTimeout = 5000
        useCaches = false
    }
    // The connection is closed even when reading or parsing throws, including the IOException that
    // inputStream raises for error statuses.
    return try {
        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        repository.parseWokeResult(JSONObject(body))
    } finally {
        connection.disconnect()
    }
}
