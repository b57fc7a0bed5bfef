/*
 * Unlike Jellyfin, which keeps its library and user data in a database and serves real media and
 * artwork, this server holds all of it in memory, guarded by one lock and restored by reset. It
 * also makes its content up: every stream is silent WAV audio, every image a one-colour PNG and
 * every subtitle SubRip text built from fixed lines.
 */
package me.welnebex.fanflix.tv2.stubs

// Stand-in for the Jellyfin media server at SERVER_URL, for tests and the start only. It answers
// the calls the app makes (through the Jellyfin SDK and raw) from the library file
// media-library.json and its own state: tokens, Quick Connect requests, per-user data (favourites,
// likes, played, resume points), created collections, downloaded subtitles and avatars.

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.jellyfin.sdk.model.api.AuthenticationResult
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemDtoQueryResult
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.BaseItemPerson
import org.jellyfin.sdk.model.api.CollectionCreationResult
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.MediaProtocol
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaSourceType
import org.jellyfin.sdk.model.api.MediaStream
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.MediaType
import org.jellyfin.sdk.model.api.MediaUrl
import org.jellyfin.sdk.model.api.NameGuidPair
import org.jellyfin.sdk.model.api.PersonKind
import org.jellyfin.sdk.model.api.PublicSystemInfo
import org.jellyfin.sdk.model.api.QuickConnectResult
import org.jellyfin.sdk.model.api.RemoteSubtitleInfo
import org.jellyfin.sdk.model.api.UserDto
import org.jellyfin.sdk.model.api.UserItemDataDto
import org.jellyfin.sdk.model.api.VideoRange
import org.jellyfin.sdk.model.api.VideoRangeType

class MediaServer {
    private val server = startStubServer("media", ::handle)
    val url: String = "http://127.0.0.1:${server.address.port}/"

    /** When true every call answers 503, as an unreachable or failing server would. */
    @Volatile
    var down: Boolean = false

    /** Test hook: this many of the next item listings (GET /Items) answer 503. */
    @Volatile
    var failItemListings: Int = 0

    /** Test hook: every request since the last reset, as "METHOD /path?query". */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val lock = Any()
    private lateinit var serverId: String
    private lateinit var serverName: String
    private lateinit var version: String
    private lateinit var users: List<User>
    private lateinit var people: Map<String, Person>
    private lateinit var movies: List<Movie>
    private val collections = mutableListOf<BoxSet>()
    private val tokens = mutableMapOf<String, User>()
    private val quickConnect = mutableListOf<QuickConnectRequest>()
    private val userData = mutableMapOf<Pair<String, String>, UserState>()
    private val avatars = mutableMapOf<String, ByteArray>()
    private val images = mutableMapOf<String, ByteArray>()

    init {
        reset()
    }

    /** Restores the library, users and every piece of state from media-library.json. */
    fun reset() = synchronized(lock) {
        val library = stubJson.parseToJsonElement(
            MediaServer::class.java.getResourceAsStream("/media-library.json")!!.use { it.readBytes().decodeToString() },
        ).jsonObject
        val info = library.obj("server")
        serverId = info.str("id")!!
        serverName = info.str("name")!!
        version = info.str("version")!!
        users = library.array("users").map { User(key(it.str("id")!!), it.str("name")!!) }
        people = library.array("people").associate {
            key(it.str("id")!!) to Person(key(it.str("id")!!), it.str("name")!!, it.str("overview"))
        }
        val byName = people.values.associateBy { it.name }
        movies = library.array("movies").map { movie ->
            Movie(
                id = key(movie.str("id")!!),
                kind = BaseItemKind.MOVIE,
                name = movie.str("title")!!,
                year = movie.int("year"),
                premiere = movie.str("premiereDate")?.let(LocalDate::parse),
                dateAdded = LocalDateTime.parse(movie.str("dateAdded")!!),
                genres = movie.strings("genres"),
                officialRating = movie.str("officialRating"),
                communityRating = movie.float("communityRating"),
                criticRating = movie.float("criticRating"),
                runtimeMinutes = movie.int("runtimeMinutes")!!,
                tagline = movie.str("tagline"),
                overview = movie.str("overview"),
                studio = movie.str("studio"),
                trailerUrl = movie.str("trailerUrl"),
                credits = movie.array("cast").map { Credit(byName.getValue(it.str("name")!!), it.str("role"), PersonKind.ACTOR) } +
                    movie.strings("directors").map { Credit(byName.getValue(it), "Director", PersonKind.DIRECTOR) },
                subtitles = movie.array("subtitles").mapIndexed { index, track ->
                    Subtitle(index + 1, track.str("language")!!, track.str("title")!!, track.strings("lines"))
                }.toMutableList(),
                remoteSubtitles = movie.array("remoteSubtitles").map {
                    RemoteSubtitle(
                        it.str("id")!!, it.str("name")!!, it.str("provider")!!, it.str("format")!!,
                        it.str("language")!!, it.str("title")!!, it.strings("lines"),
                    )
                },
                localTrailer = (movie["localTrailer"] as? JsonObject)?.let { trailer ->
                    Movie(
                        id = key(trailer.str("id")!!),
                        kind = BaseItemKind.TRAILER,
                        name = trailer.str("name")!!,
                        year = movie.int("year"),
                        premiere = null,
                        dateAdded = LocalDateTime.parse(movie.str("dateAdded")!!),
                        runtimeMinutes = trailer.int("runtimeMinutes")!!,
                    )
                },
            )
        }
        collections.clear()
        library.array("collections").forEach {
            collections += BoxSet(key(it.str("id")!!), it.str("name")!!, it.strings("movies").map(::key), LocalDateTime.of(2024, 1, 1, 12, 0))
        }
        tokens.clear()
        quickConnect.clear()
        userData.clear()
        library.array("userData").forEachIndexed { index, entry ->
            val user = userNamed(entry.str("user")!!)!!
            userData[user.id to key(entry.str("item")!!)] = UserState(
                favorite = entry.bool("favorite") == true,
                likes = entry.bool("likes"),
                played = entry.bool("played") == true,
                positionTicks = (entry.int("positionMinutes") ?: 0) * TICKS_PER_MINUTE,
                playCount = if (entry.bool("played") == true) 1 else 0,
                lastPlayed = LocalDateTime.of(2025, 1, 1, 20, 0).plusDays(index.toLong()),
            )
        }
        avatars.clear()
        requestLog.clear()
        failItemListings = 0
    }

    /** Test hook: adds [count] plain movies without cast, for a library larger than one page. */
    fun addMovies(count: Int) = synchronized(lock) {
        movies = movies + (1..count).map {
            val id = key(UUID.nameUUIDFromBytes("extra-$it".toByteArray()).toString())
            Movie(id, BaseItemKind.MOVIE, "Extra $it", 2000, null, LocalDateTime.of(2024, 1, 1, 12, 0), 90)
        }
    }

    /** Test hook: the named movies premiere on [date] and every other movie has no premiere. */
    fun premiereOn(date: LocalDate, vararg titles: String) = synchronized(lock) {
        movies.forEach { it.premiere = date.takeIf { _ -> it.name in titles } }
    }

    /** Approves a pending Quick Connect code as that profile, as the user would on another device. */
    fun approveQuickConnect(code: String, userName: String): Boolean = synchronized(lock) {
        val user = userNamed(userName) ?: return false
        val request = quickConnect.firstOrNull { it.code == code && !it.authenticated } ?: return false
        request.authenticated = true
        request.user = user
        true
    }

    /** Signs a profile in directly; gives its access token and its id as the app sees it (UUID text). */
    fun login(userName: String): Pair<String, String> = synchronized(lock) {
        val user = checkNotNull(userNamed(userName)) { "No profile named $userName" }
        newToken(user) to uuid(user.id).toString()
    }

    fun userData(userName: String, itemId: String): UserItemDataDto = synchronized(lock) {
        userDataDto(checkNotNull(userNamed(userName)) { "No profile named $userName" }, key(itemId))
    }

    private fun handle(call: StubCall) {
        if (down) return call.text(503, "Service Unavailable")
        requestLog += "${call.method} ${call.exchange.requestURI}"
        val reply = synchronized(lock) {
            if (failItemListings > 0 && call.path.equals("/Items", ignoreCase = true)) {
                failItemListings--
                return@synchronized Reply.text(503, "Service Unavailable")
            }
            val user = tokenOf(call)?.let { tokens[it] }
            routes.firstNotNullOfOrNull { route ->
                if (route.method != call.method) return@firstNotNullOfOrNull null
                val match = route.regex.matchEntire(call.path) ?: return@firstNotNullOfOrNull null
                when {
                    !route.open && user == null -> Reply.text(401, "Unauthorized")
                    else -> route.run(call, match.groupValues.drop(1), user)
                }
            } ?: Reply.text(404, "No such endpoint: ${call.method} ${call.path}")
        }
        reply.headers.forEach { (name, value) -> call.exchange.responseHeaders.set(name, value) }
        when {
            reply.status == 204 -> call.empty(204)
            reply.write != null -> call.stream(reply.status, reply.length, reply.type, reply.write)
            else -> call.bytes(reply.status, reply.body, reply.type)
        }
    }

    private val routes = listOf(
        Route("GET", "/System/Info/Public", open = true) { _, _, _ ->
            Reply.json(
                PublicSystemInfo.serializer(),
                PublicSystemInfo(
                    localAddress = url.trimEnd('/'),
                    serverName = serverName,
                    version = version,
                    productName = "Jellyfin Server",
                    operatingSystem = "Linux",
                    id = serverId,
                    startupWizardCompleted = true,
                ),
            )
        },
        Route("GET", "/Users/Public", open = true) { _, _, _ ->
            Reply.json(ListSerializer(UserDto.serializer()), users.map(::userDto))
        },
        Route("POST", "/QuickConnect/Initiate", open = true) { call, _, _ ->
            val client = clientInfo(call)
            // Quick Connect is always on here, and its requests stay until used or reset; Jellyfin
            // refuses Initiate when the feature is turned off in its settings and drops pending
            // requests after a few minutes.
            var code: String
            do {
                code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
            } while (quickConnect.any { it.code == code })
            val request = QuickConnectRequest(
                secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""),
                code = code,
                deviceId = client["DeviceId"].orEmpty(),
                deviceName = client["Device"].orEmpty(),
                appName = client["Client"].orEmpty(),
                appVersion = client["Version"].orEmpty(),
                dateAdded = LocalDateTime.now(),
            )
            quickConnect += request
            Reply.json(QuickConnectResult.serializer(), request.dto())
        },
        Route("GET", "/QuickConnect/Connect", open = true) { call, _, _ ->
            val request = quickConnect.firstOrNull { it.secret == call.param("secret") }
            if (request == null) Reply.text(404, "Unknown Quick Connect secret")
            else Reply.json(QuickConnectResult.serializer(), request.dto())
        },
        Route("POST", "/QuickConnect/Authorize") { call, _, user ->
            val approver = call.param("userId")?.let { id -> users.firstOrNull { it.id == key(id) } } ?: user!!
            if (approveQuickConnect(call.param("code").orEmpty(), approver.name)) Reply.json(Boolean.serializer(), true)
            else Reply.text(404, "Unknown Quick Connect code")
        },
        Route("POST", "/Users/AuthenticateWithQuickConnect", open = true) { call, _, _ ->
            val secret = call.bodyJson().field("Secret")?.jsonPrimitive?.contentOrNull
            val request = quickConnect.firstOrNull { it.secret == secret }
            val user = request?.user
            if (request == null || !request.authenticated || user == null) {
                Reply.text(401, "Quick Connect request is not authorized")
            } else {
                quickConnect -= request
                Reply.json(
                    AuthenticationResult.serializer(),
                    AuthenticationResult(user = userDto(user), accessToken = newToken(user), serverId = serverId),
                )
            }
        },
        Route("GET", "/Users/Me") { _, _, user ->
            Reply.json(UserDto.serializer(), userDto(user!!))
        },
        Route("GET", "/Items") { call, _, user ->
            Reply.json(BaseItemDtoQueryResult.serializer(), queryItems(call, requestUser(call, user!!)))
        },
        Route("GET", "/UserItems/Resume") { call, _, user ->
            Reply.json(BaseItemDtoQueryResult.serializer(), resumeItems(call, requestUser(call, user!!)))
        },
        Route("GET", "/Items/{itemId}") { call, (itemId), user ->
            itemReply(call, key(itemId), requestUser(call, user!!))
        },
        Route("GET", "/Users/{userId}/Items/{itemId}") { call, (userId, itemId), user ->
            itemReply(call, key(itemId), users.firstOrNull { it.id == key(userId) } ?: user!!)
        },
        Route("GET", "/Items/{itemId}/LocalTrailers") { call, (itemId), user ->
            val movie = movies.firstOrNull { it.id == key(itemId) }
            if (movie == null) {
                Reply.text(404, "Item not found")
            } else {
                val viewer = requestUser(call, user!!)
                Reply.json(ListSerializer(BaseItemDto.serializer()), listOfNotNull(movie.localTrailer).map { movieDto(it, viewer, null, true, true) })
            }
        },
        Route("POST", "/UserFavoriteItems/{itemId}") { call, (itemId), user ->
            updateUserData(requestUser(call, user!!), key(itemId)) { it.favorite = true }
        },
        Route("DELETE", "/UserFavoriteItems/{itemId}") { call, (itemId), user ->
            updateUserData(requestUser(call, user!!), key(itemId)) { it.favorite = false }
        },
        Route("POST", "/Users/{userId}/Items/{itemId}/Rating") { call, (userId, itemId), user ->
            val likes = call.param("likes")?.toBooleanStrictOrNull()
            updateUserData(users.firstOrNull { it.id == key(userId) } ?: user!!, key(itemId)) { it.likes = likes }
        },
        Route("DELETE", "/Users/{userId}/Items/{itemId}/Rating") { _, (userId, itemId), user ->
            updateUserData(users.firstOrNull { it.id == key(userId) } ?: user!!, key(itemId)) { it.likes = null }
        },
        Route("POST", "/Collections") { call, _, _ ->
            val ids = call.params("ids").map(::key).filter { id -> movies.any { it.id == id } }.distinct()
            val boxSet = BoxSet(key(UUID.randomUUID().toString()), call.param("name") ?: "New Collection", ids, LocalDateTime.now())
            collections += boxSet
            Reply.json(CollectionCreationResult.serializer(), CollectionCreationResult(id = uuid(boxSet.id)))
        },
        Route("GET", "/Items/{itemId}/Images/{type}", open = true) { _, (itemId, type), _ ->
            itemImage(key(itemId), type)
        },
        Route("GET", "/Items/{itemId}/Images/{type}/{index}", open = true) { _, (itemId, type), _ ->
            itemImage(key(itemId), type)
        },
        Route("GET", "/Users/{userId}/Images/{type}", open = true) { _, (userId), _ ->
            userImage(key(userId))
        },
        Route("GET", "/Users/{userId}/Images/{type}/{index}", open = true) { _, (userId), _ ->
            userImage(key(userId))
        },
        Route("POST", "/UserImage") { call, _, user ->
            val target = call.param("userId")?.let { id -> users.firstOrNull { it.id == key(id) } } ?: user!!
            avatars[target.id] = imageBytes(call.body)
            Reply(204)
        },
        Route("GET", "/Videos/{itemId}/stream") { call, (itemId), _ ->
            findPlayable(key(itemId))?.let { streamReply(it, call.header("Range")) } ?: Reply.text(404, "Item not found")
        },
        Route("POST", "/Sessions/Playing") { call, _, user ->
            reportPlayback(call, user!!, stopped = false)
        },
        Route("POST", "/Sessions/Playing/Progress") { call, _, user ->
            reportPlayback(call, user!!, stopped = false)
        },
        Route("POST", "/Sessions/Playing/Stopped") { call, _, user ->
            reportPlayback(call, user!!, stopped = true)
        },
        Route("GET", "/Videos/{itemId}/{mediaSourceId}/Subtitles/{index}/Stream.{format}", open = true) { _, (itemId, _, index), _ ->
            subtitleReply(key(itemId), index)
        },
        Route("GET", "/Videos/{itemId}/{mediaSourceId}/Subtitles/{index}/{startTicks}/Stream.{format}", open = true) { _, (itemId, _, index), _ ->
            subtitleReply(key(itemId), index)
        },
        Route("GET", "/Items/{itemId}/RemoteSearch/Subtitles/{language}") { _, (itemId, language), _ ->
            val movie = movies.firstOrNull { it.id == key(itemId) }
            if (movie == null) {
                Reply.text(404, "Item not found")
            } else {
                // Results come from the library file, matched only on the language in the path;
                // Jellyfin asks its subtitle providers.
                Reply.json(
                    ListSerializer(RemoteSubtitleInfo.serializer()),
                    movie.remoteSubtitles.filter { it.language.equals(language, ignoreCase = true) }.map {
                        RemoteSubtitleInfo(
                            threeLetterIsoLanguageName = it.language,
                            id = it.id,
                            providerName = it.provider,
                            name = it.name,
                            format = it.format,
                        )
                    },
                )
            }
        },
        Route("POST", "/Items/{itemId}/RemoteSearch/Subtitles/{subtitleId}") { _, (itemId, subtitleId), _ ->
            val movie = movies.firstOrNull { it.id == key(itemId) }
            val remote = movie?.remoteSubtitles?.firstOrNull { it.id == subtitleId }
            when {
                movie == null -> Reply.text(404, "Item not found")
                remote == null -> Reply.text(404, "Subtitle $subtitleId not found")
                else -> {
                    // Downloading adds the file's lines at once as a track numbered after the
                    // highest index, and a second download of the same id adds nothing; Jellyfin
                    // fetches the file from the provider.
                    if (movie.subtitles.none { it.remoteId == remote.id }) {
                        movie.subtitles += Subtitle(
                            index = (movie.subtitles.maxOfOrNull { it.index } ?: 0) + 1,
                            language = remote.language,
                            title = remote.title,
                            lines = remote.lines,
                            remoteId = remote.id,
                        )
                    }
                    Reply(204)
                }
            }
        },
    )

    /**
     * Only parentId, includeItemTypes, personIds, sortBy, sortOrder, startIndex, limit, fields and
     * the two enable flags are read. Other filters Jellyfin applies, such as searchTerm, genres or
     * isFavorite, are ignored here, so a query narrowed only by them still gets every movie and
     * collection.
     */
    private fun queryItems(call: StubCall, user: User): BaseItemDtoQueryResult {
        val types = call.params("includeItemTypes").map { it.lowercase() }
        val parentId = call.param("parentId")?.let(::key)
        val personIds = call.params("personIds").map(::key).toSet()
        var items: List<Any> = if (parentId != null) {
            collections.firstOrNull { it.id == parentId }?.movieIds.orEmpty().mapNotNull { id -> movies.firstOrNull { it.id == id } }
        } else {
            movies + collections
        }
        if (types.isNotEmpty()) {
            items = items.filter { (it is Movie && "movie" in types) || (it is BoxSet && "boxset" in types) }
        }
        if (personIds.isNotEmpty()) {
            items = items.filter { it is Movie && it.credits.any { credit -> credit.person.id in personIds } }
        }
        items = sortItems(items, call.params("sortBy"), call.params("sortOrder"))
        val total = items.size
        val start = call.param("startIndex")?.toIntOrNull() ?: 0
        val limit = call.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE
        val fields = call.params("fields").map { it.lowercase() }.toSet()
        val withUserData = call.param("enableUserData")?.toBoolean() != false
        val withImages = call.param("enableImages")?.toBoolean() != false
        return BaseItemDtoQueryResult(
            items = items.drop(start).take(limit).map {
                if (it is Movie) movieDto(it, user, fields, withUserData, withImages) else boxSetDto(it as BoxSet, user, fields, withUserData, withImages)
            },
            totalRecordCount = total,
            startIndex = start,
        )
    }

    /** Sorts by SortName, DateCreated or Random, each key with its own order. */
    private fun sortItems(items: List<Any>, sortBy: List<String>, sortOrder: List<String>): List<Any> {
        if (sortBy.any { it.equals("Random", ignoreCase = true) }) return items.shuffled()
        val keys = sortBy.ifEmpty { listOf("SortName") }
        // Other keys Jellyfin sorts by, such as CommunityRating or PremiereDate, are skipped here,
        // leaving the order of the known keys, or the library order when none is known.
        val comparators = keys.mapIndexedNotNull { index, name ->
            val comparator: Comparator<Any> = when (name.lowercase()) {
                "sortname", "name" -> compareBy { sortName(nameOf(it)) }
                "datecreated" -> compareBy { if (it is Movie) it.dateAdded else (it as BoxSet).dateAdded }
                else -> return@mapIndexedNotNull null
            }
            val order = sortOrder.getOrNull(index) ?: sortOrder.firstOrNull() ?: "Ascending"
            if (order.equals("Descending", ignoreCase = true)) comparator.reversed() else comparator
        }
        return items.sortedWith(comparators.fold(compareBy<Any> { 0 }) { all, next -> all.then(next) })
    }

    private fun nameOf(item: Any): String = if (item is Movie) item.name else (item as BoxSet).name

    private fun resumeItems(call: StubCall, user: User): BaseItemDtoQueryResult {
        val types = call.params("includeItemTypes").map { it.lowercase() }
        val resumable = movies
            .filter { types.isEmpty() || "movie" in types }
            .mapNotNull { movie -> userData[user.id to movie.id]?.let { movie to it } }
            .filter { (_, state) -> state.positionTicks > 0 && !state.played }
            .sortedByDescending { (_, state) -> state.lastPlayed }
            .map { it.first }
        val start = call.param("startIndex")?.toIntOrNull() ?: 0
        val limit = call.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE
        val fields = call.params("fields").map { it.lowercase() }.toSet()
        val withUserData = call.param("enableUserData")?.toBoolean() != false
        val withImages = call.param("enableImages")?.toBoolean() != false
        return BaseItemDtoQueryResult(
            items = resumable.drop(start).take(limit).map { movieDto(it, user, fields, withUserData, withImages) },
            totalRecordCount = resumable.size,
            startIndex = start,
        )
    }

    private fun itemReply(call: StubCall, itemId: String, user: User): Reply {
        findPlayable(itemId)?.let { return Reply.json(BaseItemDto.serializer(), movieDto(it, user, null, true, true)) }
        collections.firstOrNull { it.id == itemId }?.let {
            return Reply.json(BaseItemDto.serializer(), boxSetDto(it, user, null, true, true))
        }
        people[itemId]?.let { person ->
            return Reply.json(
                BaseItemDto.serializer(),
                BaseItemDto(
                    id = uuid(person.id),
                    type = BaseItemKind.PERSON,
                    mediaType = MediaType.UNKNOWN,
                    name = person.name,
                    serverId = serverId,
                    overview = person.overview,
                    imageTags = mapOf(ImageType.PRIMARY to imageTag(person.id)),
                ),
            )
        }
        return Reply.text(404, "Item ${call.path.substringAfterLast('/')} not found")
    }

    private fun movieDto(movie: Movie, user: User, fields: Set<String>?, withUserData: Boolean, withImages: Boolean): BaseItemDto {
        // fields == null means a single-item answer, which carries every field.
        fun wants(field: String) = fields == null || field in fields
        return BaseItemDto(
            id = uuid(movie.id),
            type = movie.kind,
            mediaType = MediaType.VIDEO,
            name = movie.name,
            serverId = serverId,
            sortName = if (wants("sortname")) sortName(movie.name) else null,
            dateCreated = if (wants("datecreated")) movie.dateAdded else null,
            premiereDate = movie.premiere?.atStartOfDay(),
            productionYear = movie.year,
            officialRating = movie.officialRating,
            communityRating = movie.communityRating,
            criticRating = movie.criticRating,
            runTimeTicks = movie.runtimeMinutes * TICKS_PER_MINUTE,
            overview = if (wants("overview")) movie.overview else null,
            taglines = if (wants("taglines")) listOfNotNull(movie.tagline) else null,
            genres = if (wants("genres")) movie.genres else null,
            studios = if (wants("studios")) {
                listOfNotNull(movie.studio).map { NameGuidPair(name = it, id = UUID.nameUUIDFromBytes(it.toByteArray())) }
            } else {
                null
            },
            people = if (wants("people")) {
                movie.credits.map {
                    BaseItemPerson(
                        name = it.person.name,
                        id = uuid(it.person.id),
                        role = it.role,
                        type = it.kind,
                        primaryImageTag = imageTag(it.person.id),
                    )
                }
            } else {
                null
            },
            remoteTrailers = if (wants("remotetrailers")) listOfNotNull(movie.trailerUrl).map { MediaUrl(url = it, name = "Trailer") } else null,
            localTrailerCount = if (movie.localTrailer != null) 1 else 0,
            isFolder = false,
            container = "wav",
            hasSubtitles = movie.subtitles.isNotEmpty(),
            mediaSources = if (wants("mediasources")) listOf(mediaSource(movie)) else null,
            mediaStreams = if (wants("mediastreams")) mediaStreams(movie) else null,
            userData = if (withUserData) userDataDto(user, movie.id) else null,
            imageTags = if (withImages) mapOf(ImageType.PRIMARY to imageTag(movie.id)) else null,
            backdropImageTags = if (withImages) listOf(imageTag(movie.id)) else null,
        )
    }

    private fun boxSetDto(boxSet: BoxSet, user: User, fields: Set<String>?, withUserData: Boolean, withImages: Boolean): BaseItemDto =
        BaseItemDto(
            id = uuid(boxSet.id),
            type = BaseItemKind.BOX_SET,
            mediaType = MediaType.UNKNOWN,
            name = boxSet.name,
            serverId = serverId,
            sortName = if (fields == null || "sortname" in fields) sortName(boxSet.name) else null,
            dateCreated = if (fields == null || "datecreated" in fields) boxSet.dateAdded else null,
            isFolder = true,
            childCount = boxSet.movieIds.size,
            userData = if (withUserData) userDataDto(user, boxSet.id) else null,
            imageTags = if (withImages) mapOf(ImageType.PRIMARY to imageTag(boxSet.id)) else null,
        )

    private fun mediaSource(movie: Movie) = MediaSourceInfo(
        protocol = MediaProtocol.HTTP,
        id = movie.id,
        type = MediaSourceType.DEFAULT,
        container = "wav",
        size = wavSize(movie),
        name = movie.name,
        isRemote = false,
        runTimeTicks = movie.runtimeMinutes * TICKS_PER_MINUTE,
        readAtNativeFramerate = false,
        ignoreDts = false,
        ignoreIndex = false,
        genPtsInput = false,
        supportsTranscoding = false,
        supportsDirectStream = true,
        supportsDirectPlay = true,
        isInfiniteStream = false,
        requiresOpening = false,
        requiresClosing = false,
        requiresLooping = false,
        supportsProbing = true,
        mediaStreams = mediaStreams(movie),
        transcodingSubProtocol = MediaStreamProtocol.HTTP,
        hasSegments = false,
    )

    private fun mediaStreams(movie: Movie): List<MediaStream> =
        listOf(
            mediaStream(MediaStreamType.AUDIO, 0, "pcm_s16le", null, "PCM - Mono", isDefault = true),
        ) + movie.subtitles.map { mediaStream(MediaStreamType.SUBTITLE, it.index, "srt", it.language, it.title, isDefault = false) }

    private fun mediaStream(type: MediaStreamType, index: Int, codec: String, language: String?, title: String, isDefault: Boolean) =
        MediaStream(
            codec = codec,
            language = language,
            title = title,
            displayTitle = title,
            videoRange = VideoRange.UNKNOWN,
            videoRangeType = VideoRangeType.UNKNOWN,
            isInterlaced = false,
            isDefault = isDefault,
            isForced = false,
            isHearingImpaired = false,
            type = type,
            index = index,
            isExternal = type == MediaStreamType.SUBTITLE,
            isTextSubtitleStream = type == MediaStreamType.SUBTITLE,
            supportsExternalStream = type == MediaStreamType.SUBTITLE,
            channels = if (type == MediaStreamType.AUDIO) 1 else null,
            sampleRate = if (type == MediaStreamType.AUDIO) WAV_SAMPLE_RATE else null,
        )

    private fun userDataDto(user: User, itemId: String): UserItemDataDto {
        val state = userData[user.id to itemId] ?: UserState()
        val runtime = findPlayable(itemId)?.let { it.runtimeMinutes * TICKS_PER_MINUTE }
        return UserItemDataDto(
            playedPercentage = if (runtime != null && state.positionTicks > 0) state.positionTicks * 100.0 / runtime else null,
            playbackPositionTicks = state.positionTicks,
            playCount = state.playCount,
            isFavorite = state.favorite,
            likes = state.likes,
            lastPlayedDate = state.lastPlayed,
            played = state.played,
            key = itemId,
            itemId = uuid(itemId),
        )
    }

    private fun updateUserData(user: User, itemId: String, change: (UserState) -> Unit): Reply {
        if (findPlayable(itemId) == null && collections.none { it.id == itemId }) return Reply.text(404, "Item not found")
        change(userData.getOrPut(user.id to itemId) { UserState() })
        return Reply.json(UserItemDataDto.serializer(), userDataDto(user, itemId))
    }

    /**
     * Start and progress keep the reported position; a stop past 90% of the runtime marks the
     * item played and clears the position, any other stop keeps it as the resume point.
     */
    private fun reportPlayback(call: StubCall, user: User, stopped: Boolean): Reply {
        val body = call.bodyJson()
        val itemId = body.field("ItemId")?.jsonPrimitive?.contentOrNull?.let(::key)
        val item = itemId?.let(::findPlayable) ?: return Reply.text(400, "Unknown ItemId")
        val position = body.field("PositionTicks")?.jsonPrimitive?.longOrNull
        val state = userData.getOrPut(user.id to item.id) { UserState() }
        state.lastPlayed = LocalDateTime.now()
        if (position != null) {
            // The played bound is fixed at 90% of the runtime, where Jellyfin reads it from a
            // server setting. A small position is kept here as a resume point, where Jellyfin
            // clears positions below its minimum resume percentage. For a 100-minute movie the
            // bound is 100 × 600,000,000 × 9 / 10 = 54,000,000,000 ticks, so a stop at 95 minutes
            // marks it played.
            if (stopped && position > item.runtimeMinutes * TICKS_PER_MINUTE * 9 / 10) {
                state.played = true
                state.playCount += 1
                state.positionTicks = 0
            } else {
                state.positionTicks = position
            }
        }
        return Reply(204)
    }

    private fun subtitleReply(itemId: String, index: String): Reply {
        val track = findPlayable(itemId)?.subtitles?.firstOrNull { it.index.toString() == index }
            ?: return Reply.text(404, "Subtitle stream not found")
        // The format in the path and any start ticks are ignored, so the answer is always SubRip
        // from the first cue, while Jellyfin converts the track to the asked format and starts at
        // the given ticks. Cue n runs from second 1 + 3(n − 1) for 2.5 s: the second line shows
        // from 00:00:04,000 to 00:00:06,500.
        val srt = buildString {
            track.lines.forEachIndexed { number, line ->
                val start = 1 + number * 3
                append(number + 1).append('\n')
                append("00:00:%02d,000 --> 00:00:%02d,500\n".format(start, start + 2))
                append(line).append("\n\n")
            }
        }
        return Reply(200, srt.toByteArray(), "application/x-subrip; charset=utf-8")
    }

    /**
     * The item's stream: a silent WAV as long as its runtime, whole or the asked range. Its samples
     * are zeros, written as they are sent; a player that closes the stream early ends the write.
     */
    private fun streamReply(item: Movie, range: String?): Reply {
        // Every item streams as silent 8 kHz 16-bit mono WAV made on the fly, rather than the
        // media file Jellyfin sends; a 90-minute runtime gives 44 + 8000 × 2 × 5400 = 86,400,044
        // bytes.
        val header = wavHeader(item.runtimeMinutes * 60)
        val size = wavSize(item)
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val from = match?.groupValues?.get(1)?.toLong() ?: 0L
        val to = match?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (from >= size) return Reply(416, ByteArray(0), "audio/wav", mapOf("Content-Range" to "bytes */$size"))
        val headers = mapOf("Accept-Ranges" to "bytes") + (if (match == null) emptyMap() else mapOf("Content-Range" to "bytes $from-$to/$size"))
        return Reply(if (match == null) 200 else 206, type = "audio/wav", headers = headers, length = to - from + 1) { out ->
            try {
                if (from < header.size) out.write(header, from.toInt(), (minOf(to + 1, header.size.toLong()) - from).toInt())
                val zeros = ByteArray(64 * 1024)
                var left = to + 1 - maxOf(from, header.size.toLong())
                while (left > 0) {
                    val count = minOf(left, zeros.size.toLong()).toInt()
                    out.write(zeros, 0, count)
                    left -= count
                }
            } catch (_: IOException) {
            }
        }
    }

    private fun wavSize(item: Movie): Long = 44L + WAV_SAMPLE_RATE * 2L * item.runtimeMinutes * 60

    /**
     * Any known item gets a generated PNG whatever image type, index or size is asked: 320×180 for
     * a backdrop and 200×300 otherwise, cached per item and kind. Jellyfin sends the stored
     * artwork, scaled as asked, and answers 404 for an image the item lacks.
     */
    private fun itemImage(itemId: String, type: String): Reply {
        val known = findPlayable(itemId) != null || collections.any { it.id == itemId } || itemId in people
        if (!known) return Reply.text(404, "Image not found")
        val backdrop = type.equals("Backdrop", ignoreCase = true)
        val png = images.getOrPut("$itemId/$backdrop") {
            if (backdrop) solidPng(itemId, 320, 180) else solidPng(itemId, 200, 300)
        }
        return Reply(200, png, "image/png")
    }

    private fun userImage(userId: String): Reply {
        if (users.none { it.id == userId }) return Reply.text(404, "Image not found")
        avatars[userId]?.let { return Reply(200, it, imageType(it)) }
        // A user without an uploaded avatar still gets a generated PNG here, where Jellyfin
        // answers 404.
        return Reply(200, images.getOrPut("user/$userId") { solidPng(userId, 128, 128) }, "image/png")
    }

    private fun findPlayable(itemId: String): Movie? =
        movies.firstOrNull { it.id == itemId } ?: movies.firstNotNullOfOrNull { movie -> movie.localTrailer?.takeIf { it.id == itemId } }

    private fun requestUser(call: StubCall, tokenUser: User): User =
        call.param("userId")?.let { id -> users.firstOrNull { it.id == key(id) } } ?: tokenUser

    private fun userNamed(name: String): User? = users.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * The password flags are always false here, whatever the profile; primaryImageTag is set only
     * once an avatar is uploaded, so the generated one goes untagged.
     */
    private fun userDto(user: User) = UserDto(
        name = user.name,
        serverId = serverId,
        id = uuid(user.id),
        primaryImageTag = avatars[user.id]?.let { it.contentHashCode().toUInt().toString(16) },
        hasPassword = false,
        hasConfiguredPassword = false,
        hasConfiguredEasyPassword = false,
        enableAutoLogin = false,
    )

    private fun newToken(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return token
    }

    /** The token from the MediaBrowser authorization header, an X-Emby-Token header or an api_key query. */
    private fun tokenOf(call: StubCall): String? =
        clientInfo(call)["Token"]
            ?: call.header("X-Emby-Token")
            ?: call.header("X-MediaBrowser-Token")
            ?: call.param("api_key")
            ?: call.param("ApiKey")

    private fun clientInfo(call: StubCall): Map<String, String> {
        val header = call.header("Authorization") ?: call.header("X-Emby-Authorization") ?: return emptyMap()
        return Regex("(\\w+)=\"([^\"]*)\"").findAll(header).associate {
            it.groupValues[1] to URLDecoder.decode(it.groupValues[2], "UTF-8")
        }
    }

    private fun QuickConnectRequest.dto() = QuickConnectResult(
        authenticated = authenticated,
        secret = secret,
        code = code,
        deviceId = deviceId,
        deviceName = deviceName,
        appName = appName,
        appVersion = appVersion,
        dateAdded = dateAdded,
    )

    private class Route(
        val method: String,
        pattern: String,
        val open: Boolean = false,
        val run: (StubCall, List<String>, User?) -> Reply,
    ) {
        val regex = Regex(
            pattern.split(Regex("\\{[^}]+\\}")).joinToString("([^/]+)") { Regex.escape(it) },
            RegexOption.IGNORE_CASE,
        )
    }

    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
        val length: Long = body.size.toLong(),
        val write: ((OutputStream) -> Unit)? = null,
    ) {
        companion object {
            fun text(status: Int, text: String) = Reply(status, text.toByteArray(), "text/plain; charset=utf-8")

            fun <T> json(serializer: KSerializer<T>, value: T) =
                Reply(200, stubJson.encodeToString(JsonElement.serializer(), undash(stubJson.encodeToJsonElement(serializer, value))).toByteArray())
        }
    }

    private class User(val id: String, val name: String)

    private class Person(val id: String, val name: String, val overview: String?)

    private class Credit(val person: Person, val role: String?, val kind: PersonKind)

    private class Subtitle(val index: Int, val language: String, val title: String, val lines: List<String>, val remoteId: String? = null)

    private class RemoteSubtitle(
        val id: String,
        val name: String,
        val provider: String,
        val format: String,
        val language: String,
        val title: String,
        val lines: List<String>,
    )

    private class Movie(
        val id: String,
        val kind: BaseItemKind,
        val name: String,
        val year: Int?,
        var premiere: LocalDate?,
        val dateAdded: LocalDateTime,
        val runtimeMinutes: Int,
        val genres: List<String> = emptyList(),
        val officialRating: String? = null,
        val communityRating: Float? = null,
        val criticRating: Float? = null,
        val tagline: String? = null,
        val overview: String? = null,
        val studio: String? = null,
        val trailerUrl: String? = null,
        val credits: List<Credit> = emptyList(),
        val subtitles: MutableList<Subtitle> = mutableListOf(),
        val remoteSubtitles: List<RemoteSubtitle> = emptyList(),
        val localTrailer: Movie? = null,
    )

    private class BoxSet(val id: String, val name: String, val movieIds: List<String>, val dateAdded: LocalDateTime)

    private class UserState(
        var favorite: Boolean = false,
        var likes: Boolean? = null,
        var played: Boolean = false,
        var positionTicks: Long = 0,
        var playCount: Int = 0,
        var lastPlayed: LocalDateTime? = null,
    )

    private class QuickConnectRequest(
        val secret: String,
        val code: String,
        val deviceId: String,
        val deviceName: String,
        val appName: String,
        val appVersion: String,
        val dateAdded: LocalDateTime,
        var authenticated: Boolean = false,
        var user: User? = null,
    )

    private companion object {
        const val TICKS_PER_MINUTE = 600_000_000L
        const val WAV_SAMPLE_RATE = 8_000

        /** Ids are kept as 32 lower-case hex digits; the app may send them with or without dashes. */
        fun key(id: String): String = id.replace("-", "").lowercase()

        fun uuid(hex: String): UUID =
            UUID.fromString(hex.replace(Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5"))

        /** The server writes ids as 32 hex digits without dashes; the SDK's serializer writes dashes. */
        fun undash(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> JsonObject(element.mapValues { undash(it.value) })
            is JsonArray -> JsonArray(element.map(::undash))
            is JsonPrimitive ->
                if (element.isString && UUID_TEXT.matches(element.content)) JsonPrimitive(element.content.replace("-", "")) else element
        }

        val UUID_TEXT = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        /** Leading articles are dropped, as the server's sort names do. */
        fun sortName(name: String): String =
            name.lowercase().replace(Regex("^(the|a|an) "), "")

        fun imageTag(id: String): String = id.take(12)

        /** A plain PNG in one colour, the hue taken from the id. */
        fun solidPng(id: String, width: Int, height: Int): ByteArray {
            System.setProperty("java.awt.headless", "true")
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val hue = (id.hashCode() and 0x7fffffff) % 360 / 360f
            val graphics = image.createGraphics()
            graphics.color = Color.getHSBColor(hue, 0.55f, 0.75f)
            graphics.fillRect(0, 0, width, height)
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** The avatar upload: raw image bytes, or the base64 text the server's API expects. */
        fun imageBytes(body: ByteArray): ByteArray =
            if (imageType(body) != "application/octet-stream") body
            else runCatching { Base64.getMimeDecoder().decode(body) }.getOrDefault(body)

        fun imageType(bytes: ByteArray): String = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
            bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
            bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> "image/gif"
            bytes.size > 12 && String(bytes, 8, 4) == "WEBP" -> "image/webp"
            else -> "application/octet-stream"
        }

        /** The 44-byte header of a 16-bit mono WAV of [seconds]; its samples follow it. */
        fun wavHeader(seconds: Int): ByteArray {
            val dataSize = WAV_SAMPLE_RATE * 2 * seconds
            return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
                put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                putInt(WAV_SAMPLE_RATE).putInt(WAV_SAMPLE_RATE * 2).putShort(2).putShort(16)
                put("data".toByteArray()).putInt(dataSize)
            }.array()
        }

        fun JsonObject.field(name: String): JsonElement? = entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        fun JsonElement.obj(name: String): JsonObject = jsonObject.getValue(name).jsonObject

        fun JsonElement.array(name: String): List<JsonObject> = (jsonObject[name] as? JsonArray)?.map { it.jsonObject }.orEmpty()

        fun JsonElement.str(name: String): String? = (jsonObject[name] as? JsonPrimitive)?.contentOrNull

        fun JsonElement.int(name: String): Int? = (jsonObject[name] as? JsonPrimitive)?.intOrNull

        fun JsonElement.float(name: String): Float? = (jsonObject[name] as? JsonPrimitive)?.floatOrNull

        fun JsonElement.bool(name: String): Boolean? = (jsonObject[name] as? JsonPrimitive)?.booleanOrNull

        fun JsonElement.strings(name: String): List<String> =
            (jsonObject[name] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    }
}
