/*
 * Requests run on daemon threads from a cached pool, so a slow handler doesn't hold up the others
 * and the threads never keep the JVM alive. A handler that throws is logged and answered with 500
 * and the exception text, where headers can still be sent.
 */
package me.welnebex.fanflix.tv2.stubs

// Stand-in plumbing shared by the three stub servers: a JDK HttpServer on 127.0.0.1 and a few
// helpers to read a request and write an answer. Test code only.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal val stubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/** Starts a server on an ephemeral loopback port; every request goes to [handle]. */
internal fun startStubServer(name: String, handle: (StubCall) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            try {
                handle(StubCall(it))
            } catch (e: Exception) {
                System.err.println("$name stub: ${it.requestMethod} ${it.requestURI}: $e")
                runCatching { StubCall(it).text(500, e.toString()) }
            }
        }
    }
    server.executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "$name-stub").apply { isDaemon = true }
    }
    server.start()
    return server
}

internal class StubCall(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()

    // Read from the request line's text: a path that starts with "//" would otherwise parse as
    // a host name.
    private val target = exchange.requestURI.toString()

    /** The path with doubled slashes collapsed and no trailing slash. */
    val path: String = target.substringBefore('?')
        .replace(Regex("/+"), "/")
        .trimEnd('/')
        .ifEmpty { "/" }
        .split('/')
        .joinToString("/") { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }

    /** Query parameters; names compare without case, as the Jellyfin server binds them. */
    val query: Map<String, List<String>> = target.substringAfter('?', "")
        .split('&')
        .filter { it.isNotEmpty() }
        .map { pair ->
            val name = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            // Names are lowercased here, and param and params lowercase the name they are asked
            // for, so any case matches.
            URLDecoder.decode(name, "UTF-8").lowercase() to URLDecoder.decode(value, "UTF-8")
        }
        .groupBy({ it.first }, { it.second })

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun param(name: String): String? = query[name.lowercase()]?.firstOrNull()

    /** Every value of a list parameter, given repeated or comma-separated. */
    fun params(name: String): List<String> =
        query[name.lowercase()].orEmpty().flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bodyJson(): JsonObject =
        if (body.isEmpty()) JsonObject(emptyMap()) else stubJson.parseToJsonElement(body.decodeToString()).jsonObject

    fun json(status: Int, element: JsonElement) =
        bytes(status, stubJson.encodeToString(JsonElement.serializer(), element).toByteArray(), "application/json; charset=utf-8")

    fun text(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
        bytes(status, text.toByteArray(), type)

    fun empty(status: Int) {
        exchange.sendResponseHeaders(status, -1)
    }

    /** Sends [length] bytes that [write] makes as they go out. */
    fun stream(status: Int, length: Long, type: String, write: (OutputStream) -> Unit) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, length)
        write(exchange.responseBody)
    }

    fun bytes(status: Int, content: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        if (method == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (content.isEmpty()) -1 else content.size.toLong())
        exchange.responseBody.write(content)
    }
}
