/*
 * Playback reports, plus the one helper behind every media server call. reportPlaybackState builds
 * a JSON body and posts it to the action's path through callMediaServer. That helper sends the
 * token header, blocks on the IO dispatcher and turns any non-2xx status into an exception.
 */
package me.welnebex.fanflix.tv2

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The three playback reports, each with its media server path.
 */
internal enum class PlaybackReportAction(val path: String) {
    START("Sessions/Playing"),
    PROGRESS("Sessions/Playing/Progress"),
    STOP("Sessions/Playing/Stopped"),
}

/**
 * Tells the media server where playback stands. Ticks are 100 ns, so one millisecond is 10_000
 * ticks. A non-2xx answer throws.
 */
internal suspend fun reportPlaybackState(
    token: String,
    movieId: String,
    positionMs: Long,
    action: PlaybackReportAction,
    paused: Boolean,
) {
    // Converts milliseconds to ticks: 60_000 ms becomes 600_000_000 PositionTicks.
    val body = JSONObject()
        .put("ItemId", movieId)
        .put("PositionTicks", positionMs * 10_000L)
        .put("IsPaused", paused)
        .toString()
    callMediaServer("POST", action.path, token, "Playback report failed", body)
}

/**
 * One blocking call to the media server on the IO dispatcher, returning the answer's text. A
 * non-2xx answer throws with the server's text, or with [failure] and the status when it sent none.
 */
internal suspend fun callMediaServer(
    method: String,
    path: String,
    token: String,
    failure: String,
    body: String? = null,
): String = withContext(Dispatchers.IO) {
    // SERVER_URL and path are joined as they are, so the paths in these files carry no leading
    // slash.
    val connection = (URL("${FanFlixRepository.SERVER_URL}$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method
        // Connecting may take 5 s and each read 10 s. A timeout throws out of the call.
        connectTimeout = 5_000
        readTimeout = 10_000
        setRequestProperty("X-Emby-Token", token)
        setRequestProperty("Accept", "application/json")
    }
    try {
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // Reading responseCode sends the request and waits for the status.
        val status = connection.responseCode
        if (status !in 200..299) {
            // errorStream may be null. An empty error body gives, for example, "Playback report
            // failed (401)".
            val message = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            throw IllegalStateException(message.ifBlank { "$failure ($status)" })
        }
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
        // disconnect runs whether the call returns or throws.
        connection.disconnect()
    }
}
