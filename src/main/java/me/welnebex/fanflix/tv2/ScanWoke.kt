/*
 * Asks the remote service to scan a movie by POSTing its title and year as JSON, then parses the
 * reply through the repository.
 */
package me.welnebex.fanflix.tv2

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun scanWokeRemote(movie: MovieItem, repository: FanFlixRepository): WokeResult {
    val connection = (URL("${FanFlixRepository.WOKE_API_URL}/api/scan").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 5000
        // 120000 ms gives the scan up to two minutes to answer.
        readTimeout = 120000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }

    val payload = JSONObject()
        .put("tmdb_id", "")
        .put("title", movie.title)
        .put("year", movie.year)
        .toString()

    return try {
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
        // Failure statuses read errorStream, which may be null; orEmpty turns that into an empty
        // string.
        val responseText = (
            if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            )?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()

        if (connection.responseCode !in 200..299) {
            // A blank error body becomes an empty object, so optString falls back to the message
            // holding the status code.
            val errorJson = JSONObject(responseText.ifBlank { "{}" })
            throw IllegalStateException(
                errorJson.optString("error", "Woke-O-Matic scan failed (${connection.responseCode})")
            )
        }

        repository.parseWokeResult(JSONObject(responseText))
    } finally {
        connection.disconnect()
    }
}
