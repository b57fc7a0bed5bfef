/*
 * Wraps one Jellyfin API client for the TV app. It keeps the access token in private preferences
 * and re-applies it at construction, signs in through Quick Connect, and loads the data behind
 * each screen: home rows, the full catalog, a cast graph, actor profiles, collections and
 * trailers. Three in-memory caches (catalog, graph, actor profiles) are filled once under their
 * own mutex with a second check inside the lock. clearSession empties all three, and setFavorite
 * and setWatchlist patch only the catalog cache. User-scoped calls resolve the user through
 * getCurrentUser, so a token must be applied by completeQuickConnect or restoreSession before they
 * can succeed.
 */
package me.welnebex.fanflix.tv2

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.JellyfinOptions
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import org.jellyfin.sdk.api.client.extensions.collectionApi
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.quickConnectApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.FileInfo
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.BaseItemPerson
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.PersonKind
import org.jellyfin.sdk.model.api.QuickConnectDto
import org.jellyfin.sdk.model.api.SortOrder
import org.json.JSONObject

class FanFlixRepository(context: Context) {
    /**
     * The application context is kept rather than the caller's context, because this object may
     * outlive any single screen.
     */
    private val appContext = context.applicationContext
    /**
     * Only KEY_TOKEN and KEY_USER_ID are written here, and clearSession wipes the whole file.
     */
    private val prefs = appContext.getSharedPreferences("fanflix_tv2_auth", Context.MODE_PRIVATE)
    private val jellyfin = Jellyfin(
        JellyfinOptions.Builder().apply {
            this.context = appContext
            clientInfo = ClientInfo(name = "FanFlix TV", version = "0.1.0")
        }.build()
    )
    /**
     * A single client is bound to SERVER_URL, and its token is swapped in place through
     * api.update, so every call after a sign-in or sign-out uses the new token.
     */
    private val api = jellyfin.createApi(baseUrl = SERVER_URL)
    @Volatile
    private var movieCatalogCache: List<MovieItem>? = null
    @Volatile
    private var movieGraphCache: List<MovieItem>? = null
    private val movieCatalogMutex = Mutex()
    private val movieGraphMutex = Mutex()
    /**
     * Keyed by the person id string. It is written only inside actorProfileMutex and lives until
     * clearSession.
     */
    private val actorProfileCache = mutableMapOf<String, ActorProfile>()
    private val actorProfileMutex = Mutex()

    /**
     * The stored token is applied right away, so calls work before restoreSession has checked it
     * against the server.
     */
    init {
        prefs.getString(KEY_TOKEN, null)?.let { accessToken ->
            api.update(accessToken = accessToken)
        }
    }

    /**
     * Uses only the public system-info and public-users endpoints, so it can run before any
     * sign-in. A missing server name or version falls back to "FanFlix" or "unknown".
     */
    suspend fun probeServer(): ServerSnapshot {
        val info = api.systemApi.getPublicSystemInfo().content
        val publicUsers = api.userApi.getPublicUsers().content
        return ServerSnapshot(
            serverName = info.serverName ?: "FanFlix",
            version = info.version ?: "unknown",
            publicProfiles = publicUsers.mapNotNull { it.name },
        )
    }

    /**
     * Checks only that a token is stored, not that the server still accepts it; restoreSession
     * does that check.
     */
    fun hasSavedSession(): Boolean = prefs.contains(KEY_TOKEN)

    /**
     * The code is what the user enters on an already signed-in device, and the secret is later
     * passed to completeQuickConnect. If either is missing, checkNotNull throws
     * IllegalStateException.
     */
    suspend fun beginQuickConnect(): QuickConnectSession {
        val quickConnect = api.quickConnectApi.initiateQuickConnect().content
        return QuickConnectSession(
            code = checkNotNull(quickConnect.code) { "FanFlix did not return a Quick Connect code" },
            secret = checkNotNull(quickConnect.secret) { "FanFlix did not return a Quick Connect secret" },
        )
    }

    /**
     * Meant to be polled with the same secret: it returns false while the request is not yet
     * approved. Once approved, it exchanges the secret for a token and applies it to the client
     * before saving it, so the next call is already authenticated.
     */
    suspend fun completeQuickConnect(secret: String): Boolean {
        val state = api.quickConnectApi.getQuickConnectState(secret).content
        if (!state.authenticated) return false

        val result = api.userApi.authenticateWithQuickConnect(
            QuickConnectDto(secret),
        ).content
        val accessToken = checkNotNull(result.accessToken) { "FanFlix login returned no access token" }
        api.update(accessToken = accessToken)
        prefs.edit()
            .putString(KEY_TOKEN, accessToken)
            .putString(KEY_USER_ID, result.user?.id?.toString())
            .apply()
        return true
    }

    /**
     * The token is applied before getCurrentUser because that call needs it to succeed.
     */
    suspend fun restoreSession(): Boolean {
        val accessToken = prefs.getString(KEY_TOKEN, null) ?: return false
        api.update(accessToken = accessToken)
        // Only a refused token (401) clears the saved session; any other failure, such as a network
        // error or a cancelled start, is thrown and the session kept.
        return try {
            api.userApi.getCurrentUser().content
            true
        } catch (exception: InvalidStatusException) {
            if (exception.status != 401) throw exception
            clearSession()
            false
        }
    }

    /**
     * Also removes the token from the client, so later user-scoped calls fail until the next
     * sign-in, and the next loads refetch everything. apply() writes the preferences
     * asynchronously.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
        movieCatalogCache = null
        movieGraphCache = null
        actorProfileCache.clear()
        api.update(accessToken = null)
    }

    /**
     * Makes four server requests (current user, resume items, 18 newest, 18 random) plus
     * loadMovies, which is cached after its first call. The catalog then drives the watchlist,
     * top-rated, genre and daily-shuffle rows.
     */
    suspend fun loadHome(): HomeData {
        val user = api.userApi.getCurrentUser().content
        val userId = checkNotNull(user.id) { "FanFlix user has no id" }
        val resume = api.itemsApi.getResumeItems(
            userId = userId,
            limit = 14,
            fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
            enableUserData = true,
            includeItemTypes = listOf(BaseItemKind.MOVIE),
            enableImages = true,
        ).content.items.orEmpty()
        val latest = api.itemsApi.getItems(
            userId = userId,
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.MOVIE),
            sortBy = listOf(ItemSortBy.DATE_CREATED),
            sortOrder = listOf(SortOrder.DESCENDING),
            limit = 18,
            fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
            enableUserData = true,
            enableImages = true,
        ).content.items.orEmpty()
        val randomPicks = api.itemsApi.getItems(
            userId = userId,
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.MOVIE),
            sortBy = listOf(ItemSortBy.RANDOM),
            limit = 18,
            fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
            enableUserData = true,
            enableImages = true,
        ).content.items.orEmpty()
        val randomCatalog = loadMovies()
        // Whole days since the epoch in UTC, so the rows change at UTC midnight. For example,
        // 1,700,000,000,000 ms / 86,400,000 gives day 19675.
        val today = System.currentTimeMillis() / 86_400_000L
        val todaySalt = today.toString()
        // The month comes from the device's default time zone. Only October and December have a
        // special night.
        val specialNight = when (Calendar.getInstance()[Calendar.MONTH]) {
            Calendar.OCTOBER -> "October Fright Night" to randomCatalog.filter { it.hasGenre("Horror") }
            Calendar.DECEMBER -> "Holiday Movie Night" to randomCatalog.filter {
                listOf("christmas", "holiday", "santa", "xmas").any { keyword -> it.title.contains(keyword, ignoreCase = true) }
            }
            else -> null
        }
        // Cycles through ten themes by the last digit of the day number. For example, day 19675 %
        // 10 = 5 picks "Sci-Fi Night".
        val featuredNight = when ((today % 10L).toInt()) {
            0 -> "80s Night" to randomCatalog.filter { it.releasedIn(1980..1989) }
            1 -> "90s Night" to randomCatalog.filter { it.releasedIn(1990..1999) }
            // A movie with no known runtime counts as 999 minutes, so it is left out of Quick
            // Watch.
            2 -> "Quick Watch" to randomCatalog.filter { (it.runtimeMinutes ?: 999) <= 100 }
            // A missing rating counts as 0, so unrated movies never qualify here or for Fan
            // Favorites.
            3 -> "Hidden Gems" to randomCatalog.filter { !it.played && (it.communityRating ?: 0f) >= 6.5f }
            4 -> "Crime Night" to randomCatalog.filter { it.hasGenre("Crime") }
            5 -> "Sci-Fi Night" to randomCatalog.filter { it.hasGenre("Science Fiction") }
            6 -> "Western Night" to randomCatalog.filter { it.hasGenre("Western") }
            7 -> "Comedy Night" to randomCatalog.filter { it.hasGenre("Comedy") }
            8 -> "Fan Favorites" to randomCatalog.filter { (it.communityRating ?: 0f) >= 7.5f }
            else -> "Unwatched Picks" to randomCatalog.filter { !it.played }
        }
        // Priority order: the special night if it has at least 6 movies, then today's featured
        // night if it has at least 6, otherwise the whole catalog as "Fresh Shuffle". For example,
        // an October with only 4 horror titles falls through to the featured theme.
        val (shuffleLabel, shufflePool) = (specialNight?.takeIf { it.second.size >= 6 })
            ?: featuredNight.takeIf { it.second.size >= 6 }
            ?: ("Fresh Shuffle" to randomCatalog)
        val shuffle = shufflePool.ifEmpty { randomCatalog }
        // The same day and label always yield the same 14 movies, so the row stays steady across
        // reloads within one day.
        val dailyShuffle = stablePick(
            values = shuffle,
            day = today,
            label = shuffleLabel,
            count = 14,
        )
        // The token comes from preferences and is empty if none is saved. It is added to the
        // avatar URL as an api_key query parameter only when it is not blank.
        val token = prefs.getString(KEY_TOKEN, null).orEmpty()
        val userIdText = userId.toString()
        val avatarUrl = if (userIdText.isBlank()) {
            ""
        } else {
            buildString {
                append("${SERVER_URL}Users/")
                append(userId)
                append("/Images/Primary?maxWidth=192&quality=90")
                if (token.isNotBlank()) {
                    append("&api_key=")
                    append(token)
                }
            }
        }

        // The watchlist row reads isWatchlisted from the cached catalog, so setWatchlist's
        // in-place patch shows up on the next loadHome without a refetch. Top rated keeps only
        // rated movies, highest first, at most 18.
        return HomeData(
            userName = user.name ?: "FanFlix",
            userId = userIdText,
            profileImageUrl = avatarUrl,
            continueWatching = resume.map { it.toMovieItem() },
            watchlist = randomCatalog.filter { it.isWatchlisted },
            recentlyAdded = latest.map { it.toMovieItem() },
            fanFlixPicksTitle = shuffleLabel,
            fanFlixPicks = dailyShuffle,
            forgottenMovies = randomPicks.map { it.toMovieItem() },
            topRated = randomCatalog
                .filter { it.communityRating != null }
                .sortedByDescending { it.communityRating }
                .take(18),
            action = genreRow(randomCatalog, todaySalt, "Action"),
            comedy = genreRow(randomCatalog, todaySalt, "Comedy"),
            crime = genreRow(randomCatalog, todaySalt, "Crime"),
            scienceFiction = genreRow(randomCatalog, todaySalt, "Science Fiction"),
            horror = genreRow(randomCatalog, todaySalt, "Horror"),
            westerns = genreRow(randomCatalog, todaySalt, "Western"),
        )
    }

    /**
     * Produces a daily order from the hash of "day|genre|id". The genre is part of the key, so
     * different genres shuffle differently, and on equal hashes sortedBy keeps catalog order. The
     * row has at most 18 movies.
     */
    private fun genreRow(catalog: List<MovieItem>, day: String, genre: String): List<MovieItem> =
        catalog.filter { it.hasGenre(genre) }
            .sortedBy { "$day|$genre|${it.id}".hashCode() }
            .take(18)

    /**
     * Removes duplicate ids before ordering, so a movie cannot take two of the count slots. The
     * key has the same "day|label|id" form as genreRow's, and day is rendered as the same digits
     * as todaySalt.
     */
    private fun stablePick(
        values: List<MovieItem>,
        day: Long,
        label: String,
        count: Int,
    ): List<MovieItem> = values
        .distinctBy { it.id }
        .sortedBy { "$day|$label|${it.id}".hashCode() }
        .take(count)

    /**
     * One unpaged request loads every movie sorted by name. The first check skips the lock once
     * the catalog is cached, and the second stops callers that waited on the lock from fetching
     * again. The return inside withLock leaves loadMovies itself.
     */
    suspend fun loadMovies(): List<MovieItem> {
        movieCatalogCache?.let { return it }
        return movieCatalogMutex.withLock {
            movieCatalogCache?.let { return it }
            val userId = currentUserId()
            val movies = api.itemsApi.getItems(
                userId = userId,
                recursive = true,
                includeItemTypes = listOf(BaseItemKind.MOVIE),
                sortBy = listOf(ItemSortBy.SORT_NAME),
                sortOrder = listOf(SortOrder.ASCENDING),
                fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
                enableUserData = true,
                enableImages = true,
            ).content.items.orEmpty().map { it.toMovieItem() }
            movieCatalogCache = movies
            movies
        }
    }

    /**
     * Makes a fresh request on each call; nothing here is cached.
     */
    suspend fun currentUserInfo(): CurrentUserInfo {
        val user = api.userApi.getCurrentUser().content
        return CurrentUserInfo(
            id = user.id.toString(),
            name = user.name ?: "FanFlix",
        )
    }

    /**
     * Requests only the PEOPLE field, with no user data and no images. The resulting MovieItems
     * therefore carry cast and directors, but empty overview and genres and no favorite or watched
     * flags. This list is cached separately from loadMovies.
     */
    suspend fun loadMovieGraph(): List<MovieItem> {
        movieGraphCache?.let { return it }
        return movieGraphMutex.withLock {
            movieGraphCache?.let { return it }
            val userId = currentUserId()
            // start advances by the number of items actually returned, which becomes the next
            // page's startIndex.
            var start = 0
            val movies = mutableListOf<MovieItem>()
            while (true) {
                val pageItems = fetchGraphPage(userId, start, MOVIE_GRAPH_PAGE_SIZE)
                movies += pageItems.map { it.toMovieItem() }
                start += pageItems.size
                // A short or empty page ends the loop. With 1600 movies the pages are 750, 750 and
                // 100, three requests in all. With exactly 1500 movies a third, empty request is
                // needed.
                if (pageItems.isEmpty() || pageItems.size < MOVIE_GRAPH_PAGE_SIZE) break
            }
            movieGraphCache = movies
            movies
        }
    }

    // Up to three attempts per page, with a growing pause between failures.
    private suspend fun fetchGraphPage(
        userId: UUID,
        start: Int,
        pageSize: Int,
    ): List<BaseItemDto> {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            try {
                return api.itemsApi.getItems(
                    userId = userId,
                    recursive = true,
                    startIndex = start,
                    limit = pageSize,
                    includeItemTypes = listOf(BaseItemKind.MOVIE),
                    sortBy = listOf(ItemSortBy.SORT_NAME),
                    sortOrder = listOf(SortOrder.ASCENDING),
                    fields = listOf(ItemFields.PEOPLE),
                    enableUserData = false,
                    enableImages = false,
                ).content.items.orEmpty()
            } catch (exception: Exception) {
                lastError = exception
                if (attempt < 2) {
                    // The pause is 450 ms after the first failure and 900 ms after the second.
                    // After the third failure there is no pause, and the last error is thrown.
                    delay(450L * (attempt + 1))
                }
            }
        }
        throw lastError ?: IllegalStateException("Unable to load cast map")
    }

    /**
     * A blank id is rejected before any request. A non-UUID id makes UUID.fromString throw
     * IllegalArgumentException. The profile makes three requests (user, person, up to 10,000 of
     * the person's movies) and is cached by id until clearSession.
     */
    suspend fun loadActorProfile(actor: CastMember): ActorProfile {
        if (actor.id.isBlank()) throw IllegalArgumentException("This person has no FanFlix profile.")
        actorProfileCache[actor.id]?.let { return it }
        return actorProfileMutex.withLock {
            actorProfileCache[actor.id]?.let { return it }
            val userId = currentUserId()
            val personId = UUID.fromString(actor.id)
            val person = api.userLibraryApi.getItem(itemId = personId, userId = userId).content
            val movies = api.itemsApi.getItems(
                userId = userId,
                recursive = true,
                includeItemTypes = listOf(BaseItemKind.MOVIE),
                personIds = listOf(personId),
                sortBy = listOf(ItemSortBy.SORT_NAME),
                sortOrder = listOf(SortOrder.ASCENDING),
                fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
                enableUserData = true,
                limit = 10_000,
                enableImages = true,
            ).content.items.orEmpty().map { it.toMovieItem() }
            // The server's name for the person wins over the passed one. The passed image URL is
            // kept unless it is blank, in which case a 420-pixel primary-image URL is built from
            // the id.
            val updatedActor = actor.copy(
                name = person.name ?: actor.name,
                imageUrl = actor.imageUrl.ifBlank {
                    "${SERVER_URL}Items/${actor.id}/Images/Primary?maxWidth=420&quality=92"
                },
            )
            ActorProfile(updatedActor, person.overview.orEmpty(), movies).also {
                actorProfileCache[actor.id] = it
            }
        }
    }

    /**
     * loadWoke and scanWoke both switch to Dispatchers.IO, so any blocking work in fetchWoke or
     * scanWokeRemote runs off the caller's thread.
     */
    suspend fun loadWoke(movie: MovieItem): WokeResult = withContext(Dispatchers.IO) {
        fetchWoke(movie, this@FanFlixRepository)
    }

    suspend fun scanWoke(movie: MovieItem): WokeResult = withContext(Dispatchers.IO) {
        scanWokeRemote(movie, this@FanFlixRepository)
    }

    /**
     * Absent keys take the defaults: "found" is true, "analyzed" is false, every score is 0.0 and
     * every text is empty. The updated field is read from the "analysis_updated" key.
     */
    internal fun parseWokeResult(json: JSONObject): WokeResult =
        WokeResult(
            found = json.optBoolean("found", true),
            analyzed = json.optBoolean("analyzed", false),
            overall = json.optDouble("overall", 0.0),
            label = json.optString("label", ""),
            political = json.optDouble("political", 0.0),
            race = json.optDouble("race", 0.0),
            lgbt = json.optDouble("lgbt", 0.0),
            feminist = json.optDouble("feminist", 0.0),
            dei = json.optDouble("dei", 0.0),
            generational = json.optDouble("generational", 0.0),
            reason = json.optString("reason", ""),
            confidence = json.optString("confidence", ""),
            updated = json.optString("analysis_updated", ""),
        )

    /**
     * Always fetched fresh and never stored in any cache. A malformed id throws from
     * UUID.fromString.
     */
    suspend fun loadMovieDetails(movieId: String): MovieItem {
        val userId = currentUserId()
        val item = api.userLibraryApi.getItem(
            itemId = UUID.fromString(movieId),
            userId = userId,
        ).content
        return item.toMovieItem()
    }

    /**
     * The server call comes first, so if it throws, the cache is left as it was. Only the catalog
     * cache is patched; the graph and actor-profile caches keep their old flags.
     */
    suspend fun setFavorite(movieId: String, favorite: Boolean): Boolean {
        val userId = currentUserId()
        val itemId = UUID.fromString(movieId)
        if (favorite) api.userLibraryApi.markFavoriteItem(itemId = itemId, userId = userId)
        else api.userLibraryApi.unmarkFavoriteItem(itemId = itemId, userId = userId)
        movieCatalogCache = movieCatalogCache?.map {
            if (it.id == movieId) it.copy(isFavorite = favorite) else it
        }
        return favorite
    }

    /**
     * Sends a raw HTTP request to the user's rating endpoint: POST with likes=true to add, DELETE
     * to remove. toMovieItem reads that likes flag back as isWatchlisted. Both timeouts are 5
     * seconds, and any non-2xx status throws before the cache is patched.
     */
    suspend fun setWatchlist(movieId: String, watchlisted: Boolean): Boolean = withContext(Dispatchers.IO) {
        val userId = api.userApi.getCurrentUser().content.id
            ?: error("FanFlix user has no id")
        val accessToken = prefs.getString(KEY_TOKEN, null)
            ?: error("FanFlix session has no access token")
        val query = if (watchlisted) "?likes=true" else ""
        val endpoint = "${SERVER_URL}Users/$userId/Items/$movieId/Rating$query"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = if (watchlisted) "POST" else "DELETE"
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("X-Emby-Token", accessToken)
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Reading responseCode is what sends the request; the finally block then releases the
            // connection whether or not the status check throws.
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("Unable to update Watchlist ($status)")
        } finally {
            connection.disconnect()
        }
        movieCatalogCache = movieCatalogCache?.map {
            if (it.id == movieId) it.copy(isWatchlisted = watchlisted) else it
        }
        watchlisted
    }

    /**
     * runCatching swallows any failure from creating the collection, so the list still loads. A
     * collection without an id gets a blank poster URL.
     */
    suspend fun loadCollections(): List<CollectionItem> {
        val user = api.userApi.getCurrentUser().content
        val userId = checkNotNull(user.id) { "FanFlix user has no id" }
        runCatching { ensureJamesBondCollection(userId) }
        val collections = api.itemsApi.getItems(
            userId = userId,
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.BOX_SET),
            sortBy = listOf(ItemSortBy.SORT_NAME),
            sortOrder = listOf(SortOrder.ASCENDING),
            enableImages = true,
        ).content.items.orEmpty()
        return collections.map { collection ->
            val id = collection.id?.toString().orEmpty()
            CollectionItem(
                id = id,
                title = collection.name ?: "Untitled Collection",
                posterUrl = if (id.isNotBlank()) "${SERVER_URL}Items/$id/Images/Primary?maxWidth=296&quality=90" else "",
            )
        }
    }

    /**
     * Box sets are matched by name regardless of case, so the collection is created at most once
     * while that name exists, even if its contents were changed later.
     */
    private suspend fun ensureJamesBondCollection(userId: UUID) {
        val existing = api.itemsApi.getItems(
            userId = userId,
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.BOX_SET),
            enableImages = true,
        ).content.items.orEmpty()
        if (existing.any { it.name.equals("James Bond Collection", ignoreCase = true) }) return
        api.collectionApi.createCollection(
            name = "James Bond Collection",
            ids = JAMES_BOND_IDS,
            parentId = null,
            isLocked = false,
        )
    }

    /**
     * parentId limits the results to movies inside that collection. A malformed id throws from
     * UUID.fromString.
     */
    suspend fun loadCollectionMovies(collectionId: String): List<MovieItem> {
        val user = api.userApi.getCurrentUser().content
        val items = api.itemsApi.getItems(
            userId = user.id,
            parentId = UUID.fromString(collectionId),
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.MOVIE),
            sortBy = listOf(ItemSortBy.SORT_NAME),
            sortOrder = listOf(SortOrder.ASCENDING),
            fields = listOf(ItemFields.OVERVIEW, ItemFields.GENRES),
            enableUserData = true,
            enableImages = true,
        ).content.items.orEmpty()
        return items.map { it.toMovieItem() }
    }

    /**
     * Returns the first local trailer, or null if there is none. played and resumeTicks are reset
     * so the trailer always starts from the beginning.
     */
    suspend fun loadLocalTrailer(movieId: String): MovieItem? {
        val user = api.userApi.getCurrentUser().content
        // Ids without dashes are expanded to the 8-4-4-4-12 UUID layout.
        val normalizedMovieId = if (movieId.length == 32 && !movieId.contains('-')) {
            "${movieId.substring(0, 8)}-${movieId.substring(8, 12)}-${movieId.substring(12, 16)}-${movieId.substring(16, 20)}-${movieId.substring(20)}"
        } else {
            movieId
        }
        return api.userLibraryApi.getLocalTrailers(
            itemId = UUID.fromString(normalizedMovieId),
            userId = user.id,
        ).content.firstOrNull()?.toMovieItem()?.copy(played = false, resumeTicks = 0L)
    }

    /**
     * Uploads the picked image as the signed-in user's primary (avatar) image.
     */
    suspend fun uploadAvatar(image: ByteArray, mediaType: String) {
        // The user id costs an extra getCurrentUser request. FileInfo pairs the raw bytes with
        // their media type, such as "image/jpeg".
        api.imageApi.postUserImage(userId = currentUserId(), data = FileInfo(image, mediaType))
    }

    /**
     * Makes a getCurrentUser request on every call, with no caching. A missing id throws
     * IllegalStateException.
     */
    private suspend fun currentUserId(): UUID =
        api.userApi.getCurrentUser().content.id ?: error("FanFlix user has no id")

    /**
     * An item without an id gets an empty id and blank poster and backdrop URLs, so callers can
     * test for blank rather than null. The user flags default to false and the resume position to
     * 0.
     */
    private fun BaseItemDto.toMovieItem(): MovieItem {
        val itemId = id?.toString().orEmpty()
        return MovieItem(
            id = itemId,
            title = name ?: "Untitled",
            year = productionYear?.toString().orEmpty(),
            premiereDate = premiereDate?.toString().orEmpty(),
            posterUrl = if (itemId.isNotBlank()) "${SERVER_URL}Items/$itemId/Images/Primary?maxWidth=296&quality=90" else "",
            backdropUrl = if (itemId.isNotBlank()) "${SERVER_URL}Items/$itemId/Images/Backdrop/0?maxWidth=1920&quality=90" else "",
            overview = overview.orEmpty(),
            officialRating = officialRating.orEmpty(),
            communityRating = communityRating,
            criticRating = criticRating,
            runtimeMinutes = runTimeTicks?.let { (it / 600_000_000L).toInt() },
            genres = genres.orEmpty(),
            tagline = taglines?.firstOrNull().orEmpty(),
            director = people.orEmpty()
                .filter { it.type == PersonKind.DIRECTOR }
                .mapNotNull(BaseItemPerson::name)
                .joinToString(", "),
            directorMembers = people.orEmpty()
                .filter { it.type == PersonKind.DIRECTOR }
                .mapNotNull { person ->
                    person.name?.let { name -> castMember(person, name, "Director") }
                },
            studio = studios?.mapNotNull(org.jellyfin.sdk.model.api.NameGuidPair::name)?.firstOrNull().orEmpty(),
            cast = people.orEmpty()
                .filter { it.type == PersonKind.ACTOR }
                .mapNotNull { person ->
                    person.name?.let { name ->
                        val role = person.role?.takeIf(String::isNotBlank)
                        // A blank role is treated like a missing one, so the entry is the bare
                        // name rather than "Name as ".
                        if (role == null) name else "$name as $role"
                    }
                },
            castMembers = people.orEmpty()
                .filter { it.type == PersonKind.ACTOR }
                .mapNotNull { person -> person.name?.let { name -> castMember(person, name, person.role.orEmpty()) } },
            trailerUrl = remoteTrailers?.firstOrNull()?.url.orEmpty(),
            isFavorite = userData?.isFavorite == true,
            isWatchlisted = userData?.likes == true,
            played = userData?.played == true,
            resumeTicks = userData?.playbackPositionTicks ?: 0L,
        )
    }

    /**
     * A person without an id gets a blank id and a blank image URL. loadActorProfile later rejects
     * such blank ids.
     */
    private fun castMember(person: BaseItemPerson, name: String, role: String): CastMember {
        val personId = person.id?.toString().orEmpty()
        return CastMember(
            id = personId,
            name = name,
            role = role,
            imageUrl = if (personId.isNotBlank()) {
                "${SERVER_URL}Items/$personId/Images/Primary?maxWidth=180&quality=90"
            } else {
                ""
            },
        )
    }

    /**
     * Whole-name, case-insensitive match: "comedy" matches "Comedy", but "Sci-Fi" does not match
     * "Science Fiction".
     */
    private fun MovieItem.hasGenre(name: String): Boolean =
        genres.any { it.equals(name, ignoreCase = true) }

    /**
     * A year that is blank or not a number counts as outside every range. For example, "1985" is
     * in 1980..1989.
     */
    private fun MovieItem.releasedIn(range: IntRange): Boolean =
        year.toIntOrNull()?.let { it in range } == true

    /**
     * SERVER_URL must end with "/", because paths such as "Items/" and "Users/" are appended
     * directly to it.
     */
    companion object {
        // Read once from system properties, so runs and tests can point them elsewhere.
        val SERVER_URL: String = System.getProperty("fanflix.server.url", "https://streaming.example/")
        val WOKE_API_URL: String = System.getProperty("fanflix.woke.url", "http://192.168.68.65:8099")
        /**
         * Both the page request and the loop's end-of-data check in loadMovieGraph use this size.
         */
        private const val MOVIE_GRAPH_PAGE_SIZE = 750
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        /**
         * These 32-character ids without dashes are passed as-is to createCollection when the
         * collection is missing.
         */
        private val JAMES_BOND_IDS = listOf(
            "ba3c6df0ab79b54adff3d19616094223",
            "c5cfba93cebbc128ede9889d21163b73",
            "9a31d5d809a9e32b9e759b70241a36ca",
            "edfd1d83542b8b3c48b6e777811d94e9",
            "6b16b080ee61b236dfec9b42b4b9c2d1",
            "1bbb07feb1e03b36ce777952b4ef5a8c",
            "b6931de55749c823d0d48eeee527508a",
            "d74297d471cb80ac2e80ec239e9fbef0",
            "f852098449ed4256f3b184a804021de5",
            "30252f2b2b5fc00de7242f13c28c3ad0",
            "89820c1daac4533161de825117b21607",
            "4e7de0649473e7a904df680eb6e638c4",
            "dfee9983043b3317c301e6d4f481b468",
            "ab3cfcc022d1e97dee3a369b9d8aef33",
            "09a6734231a7973bc4973414d7defe8d",
            "43e2d89535023d442a9ebf6da4bd04c1",
            "441bb2c91037eace4ec04aa06352fa43",
            "c4561f63ea19bdff303c10885b1b5fd7",
            "5b12959f570420f013d25557e1eaf5d9",
            "f93aa18c95250349ff1df86ba7914aa8",
            "b900d8a441cdafe46478df60dec9b481",
            "c20a997414287334aee2203766626117",
            "5d43cdcc5a7c7af080d66d82162b0bea",
            "ef7f44c44b3ccedce617ca1185fec0cc",
            "9f34f08995032fbea2fb14d81f7378b3",
            "29b05e2bc7c2d5edc37d825c28567fe9",
            "ecde6d7d6341445cac0e5618a4845b6d",
        )
    }
}
