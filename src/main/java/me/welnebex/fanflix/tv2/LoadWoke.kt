package me.welnebex.fanflix.tv2

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

private suspend fun FanFlixRepository.loadWoke(movie: MovieItem): WokeResult {
    // Title and year are percent-encoded so spaces or '&' cannot break the query.
    val title = URLEncoder.encode(movie.title, "UTF-8")
    val year = URLEncoder.encode(movie.year, "UTF-8")
    val connection = (URL("http://192.168.68.65:8099/api/woke?title=$title&year=$year").openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 3500
        readTimeout = 5000
        useCaches = false
    }
    // A non-2xx status makes inputStream throw; finally still disconnects.
    return try {
        val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        parseWokeResult(JSONObject(body))
    } finally {
        connection.disconnect()
    }
}
