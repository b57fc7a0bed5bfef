/*
 * Runs the TV app as a small state machine: FanFlixTvApp moves between the connecting, error,
 * Quick Connect and home stages, and a counter key reruns the connection effect. Once signed in,
 * HomeStage keeps all page state in remembered MutableState holders and hands them to plain
 * functions such as openMovie, openCollection, openRailTool and loadCatalog, which change them
 * from coroutines on its scope. A rail tool screen replaces the current page, and a stack of keyed
 * detail entries is drawn over the page, which stays composed so BACK returns to it as it was.
 * Focus is moved by effects keyed on the visible state. Vertical moves on home go through
 * moveToRow and moveToHero, which let only one scroll-then-focus move run at a time.
 */
package me.welnebex.fanflix.tv2

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The shared palette: AppBlack fills backgrounds, AppPanel sits behind posters and the avatar,
 * AppMuted colours secondary text, and AppGold marks the Quick Connect code and focused posters.
 */
private val AppBlack = Color(0xFF08090B)
private val AppPanel = Color(0xFF151820)
private val AppMuted = Color(0xFFB6B7BC)
private val AppGold = Color(0xFFD6B650)

// Measured but never placed: the content stays composed, is not drawn, takes no focus and is
// left out of what accessibility reads.
private val Unplaced = Modifier
    .layout { measurable, constraints ->
        measurable.measure(constraints)
        // Reporting a 0x0 size with an empty placement block keeps the content from being drawn,
        // while the measure call above still runs the child's measure pass.
        layout(0, 0) {}
    }
    .clearAndSetSemantics {}

// How often the Quick Connect screen asks whether its code was approved elsewhere.
private const val QUICK_CONNECT_POLL_MS = 3_000L

/**
 * The whole app: connects to the media server, signs in through Quick Connect and shows home,
 * the library pages, the rail tools and the detail stack.
 */
@Composable
fun FanFlixTvApp() {
    val context = LocalContext.current
    val repository = remember { FanFlixRepository(context) }
    var stage by remember { mutableStateOf(AppStage.CONNECTING) }
    var stageError by remember { mutableStateOf("") }
    var server by remember { mutableStateOf<ServerSnapshot?>(null) }
    // This value is used only as the key of the connection effect below: each increment cancels
    // any attempt still running and starts a new one.
    var connectAttempt by remember { mutableStateOf(0) }

    // A saved session is checked with the server first; without one (or once it is refused) the
    // server is probed for the Quick Connect screen.
    LaunchedEffect(connectAttempt) {
        try {
            // restoreSession is called only when hasSavedSession is true; a false result from
            // either call leads to the probe, the same path as having no session.
            if (repository.hasSavedSession() && repository.restoreSession()) {
                stage = AppStage.HOME
            } else {
                server = repository.probeServer()
                stage = AppStage.QUICK_CONNECT
            }
        } catch (exception: Exception) {
            // Exceptions from either branch end here, and the fixed text is used when the
            // exception carries no message.
            stageError = exception.message ?: "FanFlix is not reachable."
            stage = AppStage.ERROR
        }
    }

    // CONNECTING is set first so the status message replaces the error screen at once; the
    // increment then reruns the connection effect, for example 0 to 1 on the first Retry.
    fun startOver() {
        stage = AppStage.CONNECTING
        connectAttempt++
    }

    Box(Modifier.fillMaxSize().background(AppBlack)) {
        when (stage) {
            AppStage.CONNECTING -> StatusMessage("Connecting to FanFlix...")
            AppStage.ERROR -> ErrorStage(stageError, onRetry = ::startOver)
            // When server is null, a placeholder snapshot with no public profiles is passed, so
            // the screen draws no profile chips.
            AppStage.QUICK_CONNECT -> QuickConnectStage(
                repository = repository,
                server = server ?: ServerSnapshot("FanFlix", "unknown", emptyList()),
                onSignedIn = { stage = AppStage.HOME },
                onError = { message ->
                    stageError = message
                    stage = AppStage.ERROR
                },
            )
            // clearSession runs before startOver, so the connection effect restarts only after the
            // session has been cleared.
            AppStage.HOME -> HomeStage(
                repository = repository,
                onSwitchProfile = {
                    repository.clearSession()
                    startOver()
                },
            )
        }
    }
}

@Composable
private fun StatusMessage(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = AppMuted, fontSize = 18.sp)
    }
}

@Composable
private fun ErrorStage(message: String, onRetry: () -> Unit) {
    val retryRequester = remember { FocusRequester() }
    // Focus goes to Retry once, when the stage first composes, so the remote's select key acts on
    // it.
    LaunchedEffect(Unit) { requestProfileFocus(retryRequester) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Unable to reach FanFlix", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(message, color = AppMuted, fontSize = 16.sp)
        Spacer(Modifier.height(24.dp))
        ToolChip("Retry", selected = false, modifier = Modifier.focusRequester(retryRequester), onClick = onRetry)
    }
}

@Composable
private fun QuickConnectStage(
    repository: FanFlixRepository,
    server: ServerSnapshot,
    onSignedIn: () -> Unit,
    onError: (String) -> Unit,
) {
    // A null session means a code is still being fetched; the code text shows "..." until then.
    var session by remember { mutableStateOf<QuickConnectSession?>(null) }
    var chosenProfile by remember { mutableStateOf<String?>(null) }
    // This counter starts at 0, so a code is requested as soon as the screen appears. Each profile
    // click increments it and restarts the code effect.
    var codeRequest by remember { mutableStateOf(0) }
    val profileFocusRequester = remember { FocusRequester() }

    // Choosing a profile asks for a fresh code.
    LaunchedEffect(codeRequest) {
        // Clearing the session first hides the old code. It also restarts the polling effect,
        // which is keyed on session, and that effect returns at once for null.
        session = null
        try {
            session = repository.beginQuickConnect()
        } catch (exception: Exception) {
            // onError switches the app to the error stage, which removes this screen.
            onError(exception.message ?: "Quick Connect is not available.")
        }
    }
    // Polls with the same secret until the code is approved on another device.
    LaunchedEffect(session) {
        // With no session there is nothing to poll, so the effect ends and waits for the next
        // session value.
        val secret = session?.secret ?: return@LaunchedEffect
        while (true) {
            // The wait comes before each check, so approval is first checked 3 seconds after the
            // code appears, then every 3 seconds after that.
            delay(QUICK_CONNECT_POLL_MS)
            // A failed request counts as not approved, so a network error skips one interval but
            // does not stop the polling.
            val approved = try {
                repository.completeQuickConnect(secret)
            } catch (_: Exception) {
                false
            }
            // onSignedIn switches the stage to HOME; break ends the loop here rather than waiting
            // for the screen to be removed.
            if (approved) {
                onSignedIn()
                break
            }
        }
    }
    LaunchedEffect(Unit) { requestProfileFocus(profileFocusRequester) }

    Column(
        modifier = Modifier.fillMaxSize().padding(60.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(server.serverName, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text("Version ${server.version}", color = AppMuted, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        Text("Who's watching?", color = Color.White, fontSize = 20.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the first chip carries the focus requester, so initial focus lands at the start
            // of the row. Clicking the profile that is already chosen still increments
            // codeRequest, which fetches another code.
            server.publicProfiles.forEachIndexed { index, profile ->
                ToolChip(
                    label = profile,
                    selected = profile == chosenProfile,
                    modifier = if (index == 0) Modifier.focusRequester(profileFocusRequester) else Modifier,
                    onClick = {
                        chosenProfile = profile
                        codeRequest++
                    },
                )
            }
        }
        Spacer(Modifier.height(32.dp))
        Text("Quick Connect code", color = AppMuted, fontSize = 15.sp)
        // session?.code is null while a code is loading, and "..." is shown in its place.
        Text(session?.code ?: "...", color = AppGold, fontSize = 48.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // With the profile "Kids" chosen this reads "...signed in as Kids."; with none chosen it
        // ends at "signed in.".
        Text(
            "Approve this code in Quick Connect on a device signed in" +
                (chosenProfile?.let { " as $it" } ?: "") + ".",
            color = AppMuted,
            fontSize = 15.sp,
        )
    }
}

@Composable
private fun HomeStage(repository: FanFlixRepository, onSwitchProfile: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // An empty userName marks home data as not yet loaded, and the home page shows a loading
    // message until a load fills it.
    val homeData = remember { mutableStateOf(HomeData(userName = "", continueWatching = emptyList(), recentlyAdded = emptyList())) }
    val page = remember { mutableStateOf(MainPage.HOME) }
    val menuOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val selectedCollection = remember { mutableStateOf<CollectionItem?>(null) }
    val collectionMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // null means the collection list has not been loaded; showPage fills it when the Collections
    // page opens.
    val collections = remember { mutableStateOf<List<CollectionItem>?>(null) }
    val pageError = remember { mutableStateOf<String?>(null) }
    // openRailTool increments this each time a tool opens, and it is handed to RailToolScreen as
    // refreshToken.
    val railToolRefresh = remember { mutableStateOf(0L) }
    val railTool = remember { mutableStateOf<RailTool?>(null) }
    val movies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    // The last entry is the one shown; entries below it return in order as BACK removes the top
    // one.
    val detailStack = remember { mutableStateListOf<DetailEntry>() }
    // Incremented before every push so detail keys never repeat: opening movie 42 twice gives
    // "movie-42-3" and then "movie-42-4".
    val navSequence = remember { mutableStateOf(0L) }
    // Zero until the first avatar upload; after that it is appended to the avatar URL.
    var avatarVersion by remember { mutableStateOf(0) }
    // contentRequester is the entry point of the current page, pageRequester is the page's focus
    // group, detailRequester is the detail group, menuRequester is the rail menu, and
    // flyoutRequester is the menu flyout.
    val contentRequester = remember { FocusRequester() }
    val detailRequester = remember { FocusRequester() }
    val pageRequester = remember { FocusRequester() }
    val menuRequester = remember { FocusRequester() }
    val flyoutRequester = remember { FocusRequester() }

    // Built once with no keys; the arguments are the state holders themselves, not snapshots of
    // their values.
    val onMovieClick = remember { OpenMovieRef(detailStack, scope, navSequence, repository) }
    val onCollectionClick = remember {
        OpenCollectionRef(scope, selectedCollection, collectionMovies, pageError, loading, repository)
    }
    val onRailTool = remember {
        OpenRailToolRef(
            scope, menuOpen, searchQuery, selectedCollection, collectionMovies, pageError,
            railToolRefresh, railTool, movies, loading, repository,
        )
    }
    // Home data is reloaded through refreshHomeAfterPlayer whenever the launched player activity
    // returns.
    val playerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        scope.launch { refreshHomeAfterPlayer(detailStack, { homeData.value = it }, repository) }
    }
    // GetContent returns a null uri when the picker is dismissed, and then nothing happens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    // The image is read on the IO dispatcher; the upload, version bump and reload
                    // then run in order on the launching scope.
                    val image = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    }
                    repository.uploadAvatar(image, context.contentResolver.getType(uri) ?: "image/png")
                    // The bump comes before the reload so the avatar is drawn from a new URL, and
                    // the image loader fetches it again instead of reusing the cached picture.
                    avatarVersion++
                    loadHomeData(repository, homeData)
                } catch (_: Exception) {
                    // The old avatar stays when the image can't be read or uploaded.
                }
            }
        }
    }

    // Home is (re)loaded whenever the app comes to the front.
    DisposableEffect(lifecycleOwner) {
        // A newly added lifecycle observer also receives the ON_RESUME it missed, so this observer
        // does the first home load as well as the loads after each return to the front.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { loadHomeData(repository, homeData) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Menu, tool, detail stack, collection and error are reset before the page changes, so the new
    // page never opens under stale overlays or an old error message.
    fun showPage(target: MainPage) {
        menuOpen.value = false
        railTool.value = null
        detailStack.clear()
        selectedCollection.value = null
        pageError.value = null
        page.value = target
        when (target) {
            MainPage.HOME -> scope.launch { loadHomeData(repository, homeData) }
            // pageError was already cleared above, so this branch only sets it when the load
            // fails.
            MainPage.COLLECTIONS -> scope.launch {
                loading.value = true
                try {
                    collections.value = repository.loadCollections()
                } catch (exception: Exception) {
                    pageError.value = exception.message ?: "Unable to load collections."
                } finally {
                    loading.value = false
                }
            }
            else -> loadCatalog(scope, movies, loading, pageError, repository)
        }
    }

    // Null when the stack is empty, and then the page is shown without a detail over it.
    val topEntry = detailStack.lastOrNull()
    // Focus moves into whatever now fills the content area: back from the detail stack, into the
    // page as it was left.
    val detailShown = remember { mutableStateOf(false) }
    // The effect reruns when any key changes; for example, userName turning from "" to a name
    // means home has just loaded, and focus moves into it.
    LaunchedEffect(page.value, selectedCollection.value, topEntry?.key, homeData.value.userName, loading.value) {
        // While the flyout is open it owns focus, so focus is not moved here.
        if (menuOpen.value) return@LaunchedEffect
        // The pause gives content composed for the new state time to attach its requesters. A key
        // change during the pause restarts the effect, so only the last change moves focus.
        delay(80)
        // Trace: opening a movie targets detailRequester and sets detailShown; popping the last
        // entry then targets pageRequester and clears detailShown; any later change targets
        // contentRequester.
        val target = when {
            topEntry != null -> detailRequester
            detailShown.value -> pageRequester
            else -> contentRequester
        }
        // Closing the details over home shows home as the server now has it.
        if (target == pageRequester && page.value == MainPage.HOME && railTool.value == null) {
            scope.launch { loadHomeData(repository, homeData) }
        }
        detailShown.value = topEntry != null
        // requestFocus can throw if its requester is not attached to anything yet, and runCatching
        // absorbs that.
        runCatching { target.requestFocus() }
    }
    // The flyout gets the same pause as above before it takes focus.
    LaunchedEffect(menuOpen.value) {
        if (menuOpen.value) {
            delay(80)
            runCatching { flyoutRequester.requestFocus() }
        }
    }
    // The flyout closes first whenever it is open.
    BackHandler(enabled = menuOpen.value) { menuOpen.value = false }
    // A tool closes on BACK only when no detail is over it.
    BackHandler(enabled = railTool.value != null && topEntry == null) { railTool.value = null }
    // An open collection returns to the collection list only when neither a tool nor a detail
    // covers it.
    BackHandler(enabled = selectedCollection.value != null && railTool.value == null && topEntry == null) {
        selectedCollection.value = null
    }

    // Returns whether the rail accepted focus and false if the request threw, matching the Boolean
    // onExitLeft callbacks.
    val exitToRail = { runCatching { menuRequester.requestFocus() }.getOrDefault(false) }
    Row(Modifier.fillMaxSize().background(AppBlack)) {
        // selectedNav is the lowercased page name, so MainPage.FAVORITES gives "favorites". While
        // a tool is open it is empty, so no page entry is marked.
        FanFlixSideRail(
            selectedNav = if (railTool.value == null) page.value.name.lowercase() else "",
            onMenu = { menuOpen.value = true },
            onHome = { showPage(MainPage.HOME) },
            onMovies = { showPage(MainPage.MOVIES) },
            onCollections = { showPage(MainPage.COLLECTIONS) },
            onFavorites = { showPage(MainPage.FAVORITES) },
            onWatchlist = { showPage(MainPage.WATCHLIST) },
            onSelect = { tool ->
                detailStack.clear()
                onRailTool(tool)
            },
            onExitRight = { runCatching { contentRequester.requestFocus() }.getOrDefault(false) },
            menuFocusRequester = menuRequester,
            forceCollapsed = menuOpen.value,
        )
        // The page box and the detail box share this area; the detail box is composed after the
        // page box, so it draws on top.
        Box(Modifier.fillMaxSize()) {
            val tool = railTool.value
            // Under the detail stack the page stays composed but unplaced: it keeps its state for
            // BACK and takes no focus.
            Box(
                Modifier.fillMaxSize().then(if (topEntry != null) Unplaced else Modifier)
                    .focusRequester(pageRequester).focusGroup(),
            ) {
                when {
                    // An open tool takes the area before any page, and closing it sends focus back
                    // to the rail.
                    tool != null -> RailToolScreen(
                        tool = tool,
                        movies = movies.value,
                        repository = repository,
                        loading = loading.value,
                        error = pageError.value,
                        searchQuery = searchQuery.value,
                        onSearchQueryChange = { searchQuery.value = it },
                        refreshToken = railToolRefresh.value,
                        entryFocusRequester = contentRequester,
                        onMovieClick = onMovieClick,
                        onClose = {
                            railTool.value = null
                            exitToRail()
                        },
                    )
                    // Home content appears only once home data carries a user name.
                    page.value == MainPage.HOME -> if (homeData.value.userName.isEmpty()) {
                        StatusMessage("Loading FanFlix...")
                    } else {
                        HomePage(homeData.value, avatarVersion, onMovieClick, contentRequester, exitToRail)
                    }
                    page.value == MainPage.COLLECTIONS -> {
                        val collection = selectedCollection.value
                        if (collection == null) {
                            CollectionsPage(collections.value, loading.value, pageError.value, onCollectionClick, contentRequester, exitToRail)
                        } else {
                            // Collection movies are passed as null while they load or after an
                            // error, so an old list never shows under those states.
                            LibraryPage(
                                title = collection.title,
                                movies = collectionMovies.value.takeUnless { loading.value || pageError.value != null },
                                loading = loading.value,
                                error = pageError.value,
                                onMovieClick = onMovieClick,
                                entryFocusRequester = contentRequester,
                                onExitLeft = exitToRail,
                            )
                        }
                    }
                    else -> {
                        // Favorites and Watchlist are filters over the same full catalogue that
                        // the Movies page lists.
                        val (title, shown) = when (page.value) {
                            MainPage.FAVORITES -> "Favorites" to movies.value.filter { it.isFavorite }
                            MainPage.WATCHLIST -> "Watchlist" to movies.value.filter { it.isWatchlisted }
                            else -> "Movies" to movies.value
                        }
                        // shown is hidden only when the catalogue is empty and loading or failed;
                        // a reload over an existing list keeps showing that list.
                        LibraryPage(
                            title = title,
                            movies = shown.takeUnless { movies.value.isEmpty() && (loading.value || pageError.value != null) },
                            loading = loading.value,
                            error = pageError.value,
                            onMovieClick = onMovieClick,
                            entryFocusRequester = contentRequester,
                            onExitLeft = exitToRail,
                        )
                    }
                }
            }
            if (topEntry != null) {
                // Each entry key gets its own composition, so remembered state such as an actor
                // profile does not carry over to the next entry. updateMovie keeps the key, so
                // that state survives a movie update.
                key(topEntry.key) {
                    Box(Modifier.fillMaxSize().focusRequester(detailRequester).focusGroup()) {
                        DetailPage(topEntry, detailStack, navSequence, repository, onMovieClick, playerLauncher, movies)
                    }
                }
            }
        }
    }
    // The flyout is composed after the Row, so it draws over both the rail and the content.
    if (menuOpen.value) {
        Box(Modifier.focusRequester(flyoutRequester).focusGroup()) {
            FanFlixMenuFlyout(
                userName = homeData.value.userName,
                versionText = "Version " + (runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull() ?: "0.1.0"),
                onClose = {
                    menuOpen.value = false
                    exitToRail()
                },
                onChangeAvatar = {
                    menuOpen.value = false
                    avatarPicker.launch("image/*")
                },
                onCheckUpdates = {
                    try {
                        // Opens the app's store listing by package name; the exception raised when
                        // no app can handle the intent is ignored.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        )
                    } catch (_: Exception) {
                    }
                },
                onSwitchProfile = onSwitchProfile,
            )
        }
    }
}

@Composable
private fun DetailPage(
    entry: DetailEntry,
    detailStack: SnapshotStateList<DetailEntry>,
    navSequence: MutableState<Long>,
    repository: FanFlixRepository,
    onMovieClick: (MovieItem) -> Unit,
    playerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    movies: MutableState<List<MovieItem>>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Removes the top entry; this page is composed only for the stack's top entry, so the stack is
    // not empty when it is called.
    val onBack: () -> Unit = { detailStack.removeAt(detailStack.lastIndex) }
    // Actor and director clicks both push an actor entry with a key such as "actor-7-12", using
    // the same sequence counter as movies.
    val onPerson: (CastMember) -> Unit = { person ->
        navSequence.value += 1
        detailStack.add(DetailEntry("actor-${person.id}-${navSequence.value}", DetailDestination.Actor(person)))
    }
    // Replaces the entry's movie in place, found again by key as the stack may have changed, and
    // its catalogue entry, which the pages beneath list.
    fun updateMovie(change: (MovieItem) -> MovieItem) {
        // The id comes from the entry as composed; it is used only to match catalogue rows.
        val id = (entry.destination as? DetailDestination.Movie)?.movie?.id
        movies.value = movies.value.map { if (it.id == id) change(it) else it }
        // The entry is searched for by key again because it may have been replaced or popped since
        // this page composed. An index of -1 makes getOrNull return null, so only the catalogue is
        // updated.
        val index = detailStack.indexOfFirst { it.key == entry.key }
        // change is applied to the movie now in the stack, not the captured one, so full details
        // swapped in by openMovie are kept.
        val current = (detailStack.getOrNull(index)?.destination as? DetailDestination.Movie)?.movie ?: return
        detailStack[index] = entry.copy(destination = DetailDestination.Movie(change(current)))
    }
    when (val destination = entry.destination) {
        is DetailDestination.Movie -> {
            val movie = destination.movie
            // Play and trailer both go through playerLauncher, so returning from either one
            // refreshes home.
            MovieDetailScreen(
                movie = movie,
                onBack = onBack,
                onPlay = { playerLauncher.launch(PlayerActivity.createIntent(context, movie)) },
                onTrailer = { scope.launch { playTrailer(playerLauncher, context, movie, repository) } },
                onFavoriteToggle = {
                    scope.launch {
                        // The request asks for the opposite of the shown flag, and the value it
                        // returns is what gets stored. A failure is dropped, so nothing changes on
                        // screen.
                        runCatching { repository.setFavorite(movie.id, !movie.isFavorite) }
                            .onSuccess { favorite -> updateMovie { it.copy(isFavorite = favorite) } }
                    }
                },
                onWatchlistToggle = {
                    scope.launch {
                        runCatching { repository.setWatchlist(movie.id, !movie.isWatchlisted) }
                            .onSuccess { watchlisted -> updateMovie { it.copy(isWatchlisted = watchlisted) } }
                    }
                },
                onActorClick = onPerson,
                onDirectorClick = onPerson,
                repository = repository,
            )
        }
        is DetailDestination.Actor -> {
            val actor = destination.actor
            // profile stays null while loading; error is set only if loading fails.
            var profile by remember { mutableStateOf<ActorProfile?>(null) }
            var error by remember { mutableStateOf<String?>(null) }
            // Keyed on the actor id, so the profile is loaded once per actor entry.
            LaunchedEffect(actor.id) {
                try {
                    profile = repository.loadActorProfile(actor)
                } catch (exception: Exception) {
                    error = exception.message ?: "Unable to load this profile."
                }
            }
            ActorProfileScreen(actor, profile, error, onBack, onMovieClick)
        }
    }
}

@Composable
private fun HomePage(
    data: HomeData,
    avatarVersion: Int,
    onMovieClick: (MovieItem) -> Unit,
    entryFocusRequester: FocusRequester,
    onExitLeft: () -> Boolean,
) {
    // Rows keep this fixed order and empty rows are dropped, so indices refer to the filtered
    // list: with an empty watchlist, "Recently Added" becomes row 1.
    val rows = remember(data) {
        listOf(
            "Continue Watching" to data.continueWatching,
            "Watchlist" to data.watchlist,
            "Recently Added" to data.recentlyAdded,
            data.fanFlixPicksTitle to data.fanFlixPicks,
            "Forgotten Movies" to data.forgottenMovies,
            "Top Rated" to data.topRated,
            "Action" to data.action,
            "Comedy" to data.comedy,
            "Crime" to data.crime,
            "Science Fiction" to data.scienceFiction,
            "Horror" to data.horror,
            "Westerns" to data.westerns,
        ).filter { it.second.isNotEmpty() }
    }
    // The hero shows at most 6 picks and falls back to recently added movies when there are no
    // picks.
    val heroMovies = remember(data) { data.fanFlixPicks.ifEmpty { data.recentlyAdded }.take(6) }
    val listState = rememberLazyListState()
    val heroReturnScope = rememberCoroutineScope()
    // A requester is made for each row, and the list is rebuilt whenever the number of rows
    // changes.
    val rowFocusRequesters = remember(rows.size) { List(rows.size) { FocusRequester() } }
    // -1 means the hero has focus; 0 and above are row indices.
    val focusedRowIndex = remember { mutableStateOf(-1) }
    val focusedColumnIndex = remember { mutableStateOf(0) }
    val verticalNavigationBusy = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition with the current rows and state holders.
    val keyHandler = HomePageKeyHandler(
        rows, onExitLeft, focusedRowIndex, heroReturnScope, verticalNavigationBusy, listState,
        rowFocusRequesters, entryFocusRequester, focusedColumnIndex,
    )
    val rowItem = HomeRowItem(rows, onMovieClick, rowFocusRequesters, focusedRowIndex, focusedColumnIndex)

    Box(Modifier.fillMaxSize()) {
        // The key handler is a preview handler, so it sees remote keys before the focused poster
        // does.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().onPreviewKeyEvent(keyHandler)) {
            item {
                PrimeHero(heroMovies, onMovieClick, entryFocusRequester, onExitLeft, onHeroFocus = { focusedRowIndex.value = -1 })
            }
            // The hero is list item 0, so row i is item i + 1; moveToRow relies on this offset.
            items(rows.size) { index -> rowItem.Item(this, index) }
            item(content = ComposableSingletonsMainActivity.bottomSpacer)
        }
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(data.userName, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(10.dp))
            // After two uploads the model is profileImageUrl followed by "&v=2", a new URL for
            // each upload; at 0 the URL is used unchanged.
            AsyncImage(
                model = if (avatarVersion > 0) "${data.profileImageUrl}&v=$avatarVersion" else data.profileImageUrl,
                contentDescription = data.userName,
                modifier = Modifier.size(40.dp).clip(CircleShape).background(AppPanel),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * One titled home row of posters; the first poster takes the row's focus requester.
 */
@Composable
internal fun MovieRow(
    title: String,
    movies: List<MovieItem>,
    onMovieClick: (MovieItem) -> Unit,
    entryFocusRequester: FocusRequester,
    onPosterFocused: (Int) -> Unit,
) {
    Column(Modifier.padding(top = 18.dp)) {
        Text(
            title,
            modifier = Modifier.padding(start = 42.dp, bottom = 10.dp),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Item keys come from each movie's id through the lambda given to MovieRowItemKey.
            items(
                count = movies.size,
                key = MovieRowItemKey({ _, movie -> movie.id }, movies),
                contentType = MovieRowContentType(movies),
            ) { index ->
                MovieRowItemContent(index, movies[index], movies, entryFocusRequester, onMovieClick, onPosterFocused)
            }
        }
    }
}

/**
 * A focusable poster with its title and year. Home rows pass the row position and a focus
 * callback; tool grids pass a modifier and, on their first column, a Left exit.
 */
@Composable
internal fun PosterCard(
    movie: MovieItem,
    onClick: (MovieItem) -> Unit,
    modifier: Modifier = Modifier,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    focusRequester: FocusRequester? = null,
    onFocused: () -> Unit = {},
    onExitLeft: (() -> Unit)? = null,
) {
    var isFocused by remember { mutableStateOf(false) }
    Column(Modifier.width(150.dp)) {
        // onFocusChanged and the key handler sit before focusable in the chain, so they observe
        // and intercept that focus target. The border is 0dp and transparent until focused.
        Box(
            modifier = modifier
                .fanflixInitialFocus(focusRequester)
                .size(150.dp, 225.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(AppPanel)
                .border(if (isFocused) 3.dp else 0.dp, if (isFocused) AppGold else Color.Transparent, RoundedCornerShape(8.dp))
                .onFocusChanged {
                    // onFocused fires only on gaining focus, never on losing it.
                    isFocused = it.isFocused
                    if (it.isFocused) onFocused()
                }
                .onPreviewKeyEvent { event ->
                    if (onExitLeft != null && event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                        onExitLeft()
                        true
                    } else {
                        false
                    }
                }
                .focusProperties {
                    // Cancel stops focus from leaving past the first or last poster of a row.
                    if (isFirst) left = FocusRequester.Cancel
                    if (isLast) right = FocusRequester.Cancel
                }
                .clickable { onClick(movie) }
                .focusable(),
        ) {
            AsyncImage(
                model = movie.posterUrl,
                contentDescription = movie.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(7.dp))
        Text(movie.title, color = Color.White, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        TriviaYearLink(movie, AppMuted, 12.sp)
    }
}

/**
 * Loads the catalogue into [movies] with the loading and error states a page shows.
 */
private fun loadCatalog(
    scope: CoroutineScope,
    movies: MutableState<List<MovieItem>>,
    loading: MutableState<Boolean>,
    pageError: MutableState<String?>,
    repository: FanFlixRepository,
) {
    // The error is cleared at the start, but the old movie list stays until the new one replaces
    // it.
    scope.launch {
        loading.value = true
        pageError.value = null
        try {
            movies.value = repository.loadMovies()
        } catch (exception: Exception) {
            pageError.value = exception.message ?: "Unable to load movies."
        } finally {
            loading.value = false
        }
    }
}

/**
 * Pushes the movie onto the detail stack at once, then swaps in its full details.
 */
internal fun openMovie(
    detailStack: SnapshotStateList<DetailEntry>,
    scope: CoroutineScope,
    navSequence: MutableState<Long>,
    repository: FanFlixRepository,
    movie: MovieItem,
) {
    // The movie as listed is pushed at once, so the detail page appears without waiting for the
    // network.
    navSequence.value += 1
    val key = "movie-${movie.id}-${navSequence.value}"
    detailStack.add(DetailEntry(key, DetailDestination.Movie(movie)))
    // The details load on the caller's scope; if they fail, the listed movie stays in place.
    scope.launch {
        try {
            val details = repository.loadMovieDetails(movie.id)
            // The entry is found by key because the stack may have changed meanwhile. If it was
            // popped, the index is -1 and the loaded details are dropped.
            val index = detailStack.indexOfFirst { it.key == key }
            if (index >= 0) detailStack[index] = DetailEntry(key, DetailDestination.Movie(details))
        } catch (_: Exception) {
            // The movie as listed stays on screen.
        }
    }
}

internal fun openCollection(
    scope: CoroutineScope,
    selectedCollection: MutableState<CollectionItem?>,
    collectionMovies: MutableState<List<MovieItem>>,
    pageError: MutableState<String?>,
    loading: MutableState<Boolean>,
    repository: FanFlixRepository,
    collection: CollectionItem,
) {
    // All state is reset before the load starts, so the page switches at once to an empty, loading
    // collection.
    selectedCollection.value = collection
    collectionMovies.value = emptyList()
    pageError.value = null
    loading.value = true
    scope.launch {
        try {
            collectionMovies.value = repository.loadCollectionMovies(collection.id)
        } catch (exception: Exception) {
            // The fallback names the collection, as in "Unable to load Classics.".
            pageError.value = exception.message ?: "Unable to load ${collection.title}."
        } finally {
            loading.value = false
        }
    }
}

/**
 * Opens a rail tool over the catalogue with a fresh refresh token and a blank search.
 */
internal fun openRailTool(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    selectedCollection: MutableState<CollectionItem?>,
    collectionMovies: MutableState<List<MovieItem>>,
    pageError: MutableState<String?>,
    railToolRefresh: MutableState<Long>,
    railTool: MutableState<RailTool?>,
    movies: MutableState<List<MovieItem>>,
    loading: MutableState<Boolean>,
    repository: FanFlixRepository,
    tool: RailTool,
) {
    // The tool starts clean: the menu is closed, search is blank and any open collection is left.
    menuOpen.value = false
    searchQuery.value = ""
    selectedCollection.value = null
    collectionMovies.value = emptyList()
    pageError.value = null
    // A new token each time, for example 4 becomes 5, even when the same tool is opened again.
    railToolRefresh.value = railToolRefresh.value + 1
    railTool.value = tool
    loadCatalog(scope, movies, loading, pageError, repository)
}

/**
 * Scrolls the home list to a row (the hero is item 0) and focuses the row's first poster. Always
 * consumes the key; a press while a move is running is dropped.
 */
internal fun moveToRow(
    rows: List<Pair<String, List<MovieItem>>>,
    heroReturnScope: CoroutineScope,
    verticalNavigationBusy: MutableState<Boolean>,
    listState: LazyListState,
    rowFocusRequesters: List<FocusRequester>,
    rowIndex: Int,
): Boolean {
    // An out-of-range index such as -1 or rows.size is consumed as well, so the key goes nowhere.
    if (verticalNavigationBusy.value || rowIndex !in rows.indices) return true
    verticalNavigationBusy.value = true
    // The busy flag stays set for the whole scroll-then-focus run.
    heroReturnScope.launch {
        try {
            // Scrolling comes first so the row's poster is composed and can take focus.
            listState.animateScrollToItem(rowIndex + 1)
            runCatching { rowFocusRequesters[rowIndex].requestFocus() }
        } finally {
            // finally clears the flag even when the scroll is cancelled, so vertical moves do not
            // stay blocked.
            verticalNavigationBusy.value = false
        }
    }
    return true
}

internal fun moveToHero(
    heroReturnScope: CoroutineScope,
    verticalNavigationBusy: MutableState<Boolean>,
    listState: LazyListState,
    entryFocusRequester: FocusRequester,
): Boolean {
    // Uses the same busy flag as moveToRow, so hero and row moves never overlap.
    if (verticalNavigationBusy.value) return true
    verticalNavigationBusy.value = true
    heroReturnScope.launch {
        try {
            // The list scrolls to the top before the hero's requester is asked for focus.
            scrollToTop(listState)
            runCatching { entryFocusRequester.requestFocus() }
        } finally {
            verticalNavigationBusy.value = false
        }
    }
    return true
}
