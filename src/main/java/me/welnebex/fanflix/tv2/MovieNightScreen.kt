/*
 * Runs a shared movie vote against a JSON HTTP service and shows it as a TV page. The blocking
 * helpers send one request each and turn the returned "round" object into a MovieNightRound.
 * refreshRound loads the current user and round, and posts a new round when none is open with
 * votes; chooseMovieNightCandidates picks the contenders for it. The page's buttons call create,
 * vote and reveal the same way, on Dispatchers.IO. Each result replaces the one round state the
 * page holds, and a busy flag makes button presses do nothing while another button's call is still
 * running.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Read once from a system property, so runs and tests can point it elsewhere.
private val MOVIE_NIGHT_BASE: String = System.getProperty("fanflix.movienight.url", "http://192.168.68.65:8100")
/**
 * Palette shared by the page, the cards and the buttons; MnGold marks focus, the winner, locked
 * votes and revealed counts.
 */
private val MnBlack = Color(0xFF08090B)
private val MnGold = Color(0xFFD6B650)
private val MnMuted = Color(0xFFA8ABB2)
private val MnPanel = Color(0xFF181B21)

/**
 * Blocking call, so callers run it inside Dispatchers.IO. Any status outside 200..299, or a body
 * whose "ok" is false, throws IllegalStateException carrying the body's "error" text; a missing
 * "ok" counts as success. For example, a 500 with an empty body throws "Movie Night error (500)".
 * A body that is not JSON throws from the JSONObject constructor instead.
 */
private fun movieNightRequest(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
    val connection = (URL(MOVIE_NIGHT_BASE + path).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 5_000
        readTimeout = 7_000
        setRequestProperty("Accept", "application/json")
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
    }
    // The body has to be written before responseCode is read, because reading the code sends the
    // request.
    if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    val status = connection.responseCode
    // Failed requests are read from errorStream, which can be null; that case, like an empty body,
    // ends up as an empty JSONObject.
    val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader(Charsets.UTF_8)
        ?.use { it.readText() }
        ?: ""
    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
    if (status !in 200..299 || !json.optBoolean("ok", true)) {
        error(json.optString("error", "Movie Night error ($status)"))
    }
    return json
}

/**
 * Returns null when the response has no "round" object, and each caller turns that into its own
 * error. Missing movies, votes or counts become empty. A year sent as a number or as text is kept
 * as a string, and a missing rating becomes 0. getJSONObject throws if a movies entry is not an
 * object.
 */
private fun parseMovieNightRound(json: JSONObject): MovieNightRound? {
    val roundJson = json.optJSONObject("round") ?: return null
    val movieArray = roundJson.optJSONArray("movies") ?: JSONArray()
    val movies = (0 until movieArray.length()).map { index ->
        val item = movieArray.getJSONObject(index)
        MovieNightCandidate(
            id = item.optString("id"),
            name = item.optString("name"),
            year = item.opt("year")?.toString().orEmpty(),
            rating = item.optDouble("rating", 0.0).toFloat(),
            runtimeTicks = item.optLong("runtime_ticks", 0L),
        )
    }
    // Maps each voter key to the movie_id it chose, or "" when that entry is not an object; the
    // page looks these keys up by user id.
    val votesJson = roundJson.optJSONObject("votes") ?: JSONObject()
    val votes = votesJson.keys().asSequence().associateWith { user ->
        votesJson.optJSONObject(user)?.optString("movie_id").orEmpty()
    }
    // Maps each movie id to its vote count; the page shows these only after the reveal.
    val countsJson = roundJson.optJSONObject("counts") ?: JSONObject()
    val counts = countsJson.keys().asSequence().associateWith { movieId -> countsJson.optInt(movieId, 0) }
    return MovieNightRound(
        id = roundJson.optString("id"),
        createdBy = roundJson.optString("created_by"),
        revealed = roundJson.optBoolean("revealed", false),
        winnerId = roundJson.optString("winner_id"),
        movies = movies,
        votes = votes,
        counts = counts,
    )
}

/**
 * Titles with a blank id or title are dropped. Previously used titles are left out only while at
 * least count others remain; otherwise the whole source is used, so old contenders can return. A
 * short or empty list gives fewer than count picks.
 */
internal fun chooseMovieNightCandidates(movies: List<MovieItem>, count: Int = 5, excludedIds: Set<String> = emptySet()): List<MovieItem> {
    val source = movies.filter { it.id.isNotBlank() && it.title.isNotBlank() }
    val fresh = source.filterNot { it.id in excludedIds }
    val pool = if (fresh.size >= count) fresh else source
    // The score only decides which 120 titles make the shortlist, and the shuffle then takes count
    // of them at random. With 120 or fewer eligible titles, the score has no effect and every
    // title is equally likely.
    return pool
        .map { movie ->
            val rating = movie.communityRating ?: 0f
            // Unwatched and well-rated titles rank higher; the random part keeps picks varied.
            val score = (Random.nextDouble() * 5) +
                (if (!movie.played) 7 else 0) +
                when {
                    // Rating bonus: 8 and up adds 5, 7 to 8 adds 4, 6.5 to 7 adds 3, 6 to 6.5 adds
                    // 1. A missing rating counts as 0. An unwatched 7.2 title scores 11 to 16,
                    // while a watched 8.5 title scores 5 to 10.
                    rating >= 8f -> 5
                    rating >= 7f -> 4
                    rating >= 6.5f -> 3
                    rating >= 6f -> 1
                    else -> 0
                }
            movie to score
        }
        .sortedByDescending { it.second }
        .take(120)
        .shuffled()
        .take(count)
        .map { it.first }
}

/**
 * Blocking; posts the creator's name and the contenders, then returns the new round or throws if
 * the reply has none.
 */
internal fun createMovieNightRound(user: CurrentUserInfo, movies: List<MovieItem>): MovieNightRound {
    val body = JSONObject()
        .put("created_by", user.name)
        .put(
            "movies",
            JSONArray().also { array ->
                movies.forEach {
                    array.put(
                        JSONObject()
                            .put("id", it.id)
                            .put("name", it.title)
                            .put("year", it.year.toIntOrNull() ?: it.year)
                            .put("rating", it.communityRating ?: 0f)
                            .put("runtime_ticks", (it.runtimeMinutes ?: 0) * 600_000_000L),
                    )
                }
            },
        )
    return parseMovieNightRound(movieNightRequest("/api/round/new", "POST", body))
        ?: error("Movie Night did not return a round.")
}

/**
 * Blocking; records this user's choice and returns the updated round. It throws if the reply has
 * no round.
 */
internal fun voteMovieNight(user: CurrentUserInfo, movieId: String): MovieNightRound =
    parseMovieNightRound(
        movieNightRequest(
            "/api/vote",
            "POST",
            JSONObject()
                .put("user_id", user.id)
                .put("user_name", user.name)
                .put("movie_id", movieId),
        ),
    ) ?: error("Movie Night vote failed.")

/**
 * Blocking; sends an empty JSON body and returns the round as the service reports it after the
 * reveal.
 */
private fun revealMovieNight(): MovieNightRound =
    parseMovieNightRound(movieNightRequest("/api/reveal", "POST", JSONObject()))
        ?: error("Movie Night reveal failed.")

/**
 * Takes the page's state holders directly so it can write loading, error, user and round. A new
 * round is posted only when the library has at least two movies and there is no round, it is
 * already revealed, or nobody has voted. For example, an open round with zero votes and a 40-title
 * library is replaced by five new titles that avoid the old five.
 */
internal suspend fun refreshRound(
    repository: FanFlixRepository,
    movies: List<MovieItem>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    userState: MutableState<CurrentUserInfo?>,
    roundState: MutableState<MovieNightRound?>,
) {
    var loading by loadingState
    var error by errorState
    var user by userState
    var round by roundState
    loading = true
    error = null
    try {
        val currentUser = repository.currentUserInfo()
        user = currentUser
        var loadedRound = withContext(Dispatchers.IO) { parseMovieNightRound(movieNightRequest("/api/round")) }
        // Start a fresh round unless one is still open with votes already cast.
        if (
            movies.size >= 2 &&
            (loadedRound == null || loadedRound.revealed || loadedRound.votes.isEmpty())
        ) {
            // The previous contenders are excluded, so a replacement round offers different titles
            // whenever enough remain.
            val previous = loadedRound?.movies?.map { it.id }?.toSet().orEmpty()
            val selected = chooseMovieNightCandidates(movies, excludedIds = previous)
            loadedRound = withContext(Dispatchers.IO) { createMovieNightRound(currentUser, selected) }
        }
        round = loadedRound
    } catch (e: Exception) {
        // A cancelled load leaves the state to the refresh that replaced it.
        if (e is CancellationException) throw e
        error = e.message ?: "Movie Night is unavailable."
    } finally {
        // A cancelled refresh leaves loading set, and the refresh that replaced it clears the
        // flag.
        if (currentCoroutineContext().isActive) loading = false
    }
}

/**
 * Each piece of state gets its own holder so refreshRound can write into it. A change of
 * refreshToken cancels the running load and starts a new one. The screen shows either the loading
 * text, the error with a retry button, or the round with its actions.
 */
@Composable
fun MovieNightPageV2(
    movies: List<MovieItem>,
    repository: FanFlixRepository,
    refreshToken: Long,
    entryFocusRequester: FocusRequester,
    onMovieClick: (MovieItem) -> Unit,
    onClose: () -> Unit,
) {
    val userState = remember { mutableStateOf<CurrentUserInfo?>(null) }
    var user by userState
    val roundState = remember { mutableStateOf<MovieNightRound?>(null) }
    var round by roundState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    var busy by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()

    // Captures the repository and movies from the current composition.
    suspend fun refresh() = refreshRound(repository, movies, loadingState, errorState, userState, roundState)

    // movies is not a key, so a changed list alone does not reload the round.
    LaunchedEffect(repository, refreshToken) {
        refresh()
    }

    // Whenever loading or error changes and loading has finished, focus moves to the entry button.
    // The 60 ms delay lets that button be placed first, and runCatching ignores the throw when no
    // node is attached to the requester yet.
    LaunchedEffect(loading, error) {
        if (!loading) {
            delay(60)
            runCatching { entryFocusRequester.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MnBlack)
            .padding(horizontal = 30.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("FAMILY MOVIE NIGHT", color = MnGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("Movie Night", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(
                    "5 contenders. 1 locked vote per profile. Reveal the winner when everyone is ready.",
                    color = MnMuted,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        if (loading) {
            Text("Checking the shared Movie Night round on The Vault...", color = MnGold, fontSize = 15.sp)
        } else if (error != null) {
            Text(error.orEmpty(), color = Color(0xFFFF8A8A), fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            // Reruns the full refresh, which may itself post a new round.
            MnButton("TRY AGAIN", primary = false, modifier = Modifier.focusRequester(entryFocusRequester)) { scope.launch { refresh() } }
        } else {
            // Locals let the click lambdas capture this composition's round and user, and make the
            // smart casts below possible.
            val currentRound = round
            val currentUser = user
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MnButton(
                    if (currentRound == null || currentRound.revealed) "START NEW MOVIE NIGHT" else "NEW ROUND",
                    primary = true,
                    modifier = Modifier.focusRequester(entryFocusRequester),
                ) {
                    // Ignores presses while another call runs or before the user has loaded.
                    // runCatching keeps a failed request from skipping the busy = false that
                    // follows.
                    if (busy || currentUser == null) return@MnButton
                    busy = true
                    error = null
                    scope.launch {
                        runCatching {
                            val excluded = currentRound?.movies?.map { it.id }?.toSet().orEmpty()
                            val selected = chooseMovieNightCandidates(movies, excludedIds = excluded)
                            round = withContext(Dispatchers.IO) { createMovieNightRound(currentUser, selected) }
                        }.onFailure { error = it.message }
                        busy = false
                    }
                }
                // Shuffling is offered only while an open round has no votes.
                if (currentRound != null && !currentRound.revealed && currentRound.votes.isEmpty()) {
                    MnButton("SHUFFLE CONTENDERS", primary = false) {
                        if (busy || currentUser == null) return@MnButton
                        busy = true
                        scope.launch {
                            runCatching {
                                val excluded = currentRound.movies.map { it.id }.toSet()
                                val selected = chooseMovieNightCandidates(movies, excludedIds = excluded)
                                round = withContext(Dispatchers.IO) { createMovieNightRound(currentUser, selected) }
                            }.onFailure { error = it.message }
                            busy = false
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (currentRound == null) {
                Text("No active Movie Night round yet.", color = MnMuted, fontSize = 15.sp)
            } else {
                // Votes are keyed by user id; this is "" when there is no user or they have not
                // voted.
                val yourVote = currentUser?.let { currentRound.votes[it.id].orEmpty() }.orEmpty()
                // Contenders missing from the local library get a minimal MovieItem whose poster
                // is fetched from the server's image endpoint.
                val movieById = movies.associateBy { it.id }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // At most five cards are drawn, even if the round lists more.
                    currentRound.movies.take(5).forEach { contender ->
                        val libraryMovie = movieById[contender.id] ?: MovieItem(
                            id = contender.id,
                            title = contender.name,
                            year = contender.year,
                            posterUrl = FanFlixRepository.SERVER_URL + "Items/" + contender.id + "/Images/Primary?maxWidth=250&quality=90",
                        )
                        val isMine = yourVote == contender.id
                        val isWinner = currentRound.winnerId == contender.id
                        val voteCount = currentRound.counts[contender.id] ?: 0
                        // onVote ignores presses while busy, before the user has loaded, after
                        // this user has voted, or once the round is revealed. This gives one vote
                        // per profile on this screen.
                        MovieNightCard(
                            candidate = contender,
                            movie = libraryMovie,
                            selectedVote = isMine,
                            revealed = currentRound.revealed,
                            winner = isWinner,
                            count = voteCount,
                            onOpen = { onMovieClick(libraryMovie) },
                            onVote = {
                                if (busy || currentUser == null || yourVote.isNotBlank() || currentRound.revealed) return@MovieNightCard
                                busy = true
                                scope.launch {
                                    runCatching {
                                        round = withContext(Dispatchers.IO) { voteMovieNight(currentUser, contender.id) }
                                    }.onFailure { error = it.message }
                                    busy = false
                                }
                            },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                if (currentRound.revealed) {
                    // If winnerId matches no contender, the generic "Winner revealed." line is
                    // shown instead.
                    val winner = currentRound.movies.firstOrNull { it.id == currentRound.winnerId }
                    Text(
                        text = winner?.let { "WINNER: ${it.name}" } ?: "Winner revealed.",
                        color = MnGold,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // Counts voters rather than movies. One entry gives "1 vote locked in" and
                    // three give "3 votes locked in".
                    val votesIn = currentRound.votes.size
                    Text(
                        "Votes are hidden until reveal. $votesIn vote${if (votesIn == 1) "" else "s"} locked in.",
                        color = MnMuted,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    MnButton("REVEAL WINNER", primary = true) {
                        // The reveal is refused until at least one vote is in.
                        if (busy || votesIn <= 0) return@MnButton
                        busy = true
                        scope.launch {
                            runCatching {
                                round = withContext(Dispatchers.IO) { revealMovieNight() }
                            }.onFailure { error = it.message }
                            busy = false
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one contender as a 126 by 189 dp poster (2:3) that opens the movie when clicked, with the
 * title and year below it, the vote count after the reveal, and either a locked-vote label or a
 * VOTE button.
 */
@Composable
private fun MovieNightCard(
    candidate: MovieNightCandidate,
    movie: MovieItem,
    selectedVote: Boolean,
    revealed: Boolean,
    winner: Boolean,
    count: Int,
    onOpen: () -> Unit,
    onVote: () -> Unit,
) {
    Column(
        modifier = Modifier.width(126.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = candidate.name,
                modifier = Modifier
                    .size(width = 126.dp, height = 189.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MnPanel)
                    .clickable(onClick = onOpen)
                    .focusable(),
                contentScale = ContentScale.Fit,
            )
            // The badge is drawn over the top centre of the poster.
            if (winner) {
                Text(
                    "WINNER",
                    modifier = Modifier.align(Alignment.TopCenter).background(MnGold).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.Black,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(candidate.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        TriviaYearLink(movie, MnMuted, 10.sp)
        if (revealed) {
            Text("$count vote${if (count == 1) "" else "s"}", color = MnGold, fontSize = 10.sp)
        }
        Spacer(Modifier.height(5.dp))
        // The voter's own pick shows the locked label even after the reveal; other cards show
        // nothing there once the round is revealed.
        if (selectedVote) {
            Text("VOTE LOCKED", color = MnGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        } else if (!revealed) {
            MnButton("VOTE", primary = false, onClick = onVote)
        }
    }
}

/**
 * A focusable label whose colours flip to gold on black while it holds focus. The caller's
 * modifier comes first, so a focusRequester in it attaches to this box's focusable. onFocusChanged
 * sits ahead of focusable so it sees that node's focus state.
 */
@Composable
private fun MnButton(label: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (focused) MnGold else Color(0xFF292C33))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 13.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (focused) Color.Black else Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
