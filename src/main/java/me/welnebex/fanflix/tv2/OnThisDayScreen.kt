/*
 * Shows a TV page that finds library movies whose premiere month and day match today's date,
 * shuffles them, and shows them one at a time. OnThisDayPageV2 filters the movies and keeps the
 * selected index in remembered state. historyStory builds the descriptive paragraph from that
 * movie, its parsed release date and the year difference. OtdButton draws each action button and
 * highlights it when focused. A new movie list or a new refreshToken reshuffles the list and
 * resets the index to the first entry, and the poster carries the caller's entry focus requester.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Palette shared by the page and OtdButton: the page background, the gold accent used for labels
 * and focused buttons, gray for secondary text, and the panel colour drawn behind the poster area.
 */
private val OtdBlack = Color(0xFF08090B)
private val OtdGold = Color(0xFFD6B650)
private val OtdMuted = Color(0xFFA7AAB1)
private val OtdPanel = Color(0xFF171A20)

@Composable
fun OnThisDayPageV2(
  movies: List<MovieItem>,
  refreshToken: Long,
  entryFocusRequester: FocusRequester,
  onMovieClick: (MovieItem) -> Unit,
  onClose: () -> Unit,
) {
  // The date is remembered, so it stays fixed while the page remains composed, even across
  // midnight. monthDay, the header and all year arithmetic use this one value.
  val today = remember { LocalDate.now() }
  // Zero-padded to match the MM-dd slice of premiereDate; March 7 gives "03-07" in any locale.
  val monthDay = String.format(Locale.ROOT, "%02d-%02d", today.monthValue, today.dayOfMonth)

  // premiereDate starts with yyyy-MM-dd; characters 5..10 hold the month and day
  val history = remember(movies, monthDay, refreshToken) {
    // Entries whose premiereDate is shorter than 10 characters are dropped first, so the substring
    // call cannot throw. Because the shuffle runs inside remember, a new random order appears only
    // when movies, monthDay or refreshToken change, not on every recomposition.
    movies
      .filter { it.premiereDate.length >= 10 && it.premiereDate.substring(5, 10) == monthDay }
      .shuffled()
  }

  // This is keyed on history and refreshToken, so a fresh shuffle restarts at index 0 instead of
  // keeping a position from the old list.
  val currentIndex = remember(history, refreshToken) { mutableIntStateOf(0) }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(color = OtdBlack)
      .padding(horizontal = 34.dp, vertical = 20.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Column {
        Text(
          "ON THIS DAY",
          color = OtdGold,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
        )

        Text(
          "In Movie History",
          color = Color.White,
          fontSize = 28.sp,
          fontWeight = FontWeight.Bold,
        )

        Text(
          today.format(DateTimeFormatter.ofPattern("MMMM d")),
          color = OtdMuted,
          fontSize = 13.sp,
        )
      }
    }

    Spacer(Modifier.height(16.dp))

    // With no matches, the message fills the rest of the column and return exits early, so the
    // poster, details and buttons are skipped.
    if (history.isEmpty()) {
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          "Nothing in your FanFlix library was released on this date.",
          color = OtdMuted,
          fontSize = 17.sp,
        )
      }

      return
    }

    // The stored index is clamped to the list. history is non-empty past the early return, so
    // lastIndex is at least 0 and the range is valid.
    val safeIndex = currentIndex.value.coerceIn(0, history.lastIndex)
    val movie = history[safeIndex]

    // parse throws on text like "2001-13-40" or on non-digit characters. runCatching turns that
    // into null, and the year fallback below is used instead.
    val releaseDate = runCatching {
      LocalDate.parse(movie.premiereDate.substring(0, 10))
    }.getOrNull()

    // If the date can't be parsed, the movie.year string is used. For example, year "1994" viewed
    // in 2024 gives 30. A non-numeric year leaves yearsAgo null.
    val yearsAgo = when {
      releaseDate != null -> today.year - releaseDate.year
      else -> movie.year.toIntOrNull()?.let { today.year - it }
    }

    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(28.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The poster is both focusable and clickable, so selecting it opens the movie the same way
      // OPEN MOVIE does.
      AsyncImage(
        model = movie.posterUrl,
        contentDescription = movie.title,
        modifier = Modifier
          .focusRequester(entryFocusRequester)
          .size(width = 155.dp, height = 232.dp)
          .clip(RoundedCornerShape(8.dp))
          .background(OtdPanel)
          .clickable { onMovieClick(movie) }
          .focusable(),
        contentScale = ContentScale.Fit,
      )

      Column(modifier = Modifier.weight(1f)) {
        Text(
          movie.title,
          color = Color.White,
          fontSize = 29.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )

        Spacer(Modifier.height(5.dp))

        Text(
          when {
            // A difference of zero or less (released this year, or dated in the future) falls to
            // the generic phrase instead of "0 years ago".
            yearsAgo != null && yearsAgo > 0 -> "was released $yearsAgo years ago today"
            else -> "was released on this date"
          },
          color = OtdGold,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(12.dp))

        Text(
          historyStory(movie, releaseDate, yearsAgo),
          color = Color(0xFFE7E8EA),
          fontSize = 16.sp,
          lineHeight = 22.sp,
          maxLines = 6,
          overflow = TextOverflow.Ellipsis,
        )

        Spacer(Modifier.height(12.dp))

        // Each part is added only when present, and genres are capped at three. For example, 120
        // minutes and rating 7.46 with no director or genres gives "120 min   |   ★ 7.5". The
        // number is formatted in the default locale.
        val details = buildList {
          if (movie.director.isNotBlank()) add("Director: ${movie.director}")
          if (movie.genres.isNotEmpty()) add(movie.genres.take(3).joinToString(" • "))
          movie.runtimeMinutes?.let { add("$it min") }
          movie.communityRating?.let { add("★ " + String.format("%.1f", it)) }
        }

        if (details.isNotEmpty()) {
          Text(
            details.joinToString("   |   "),
            color = OtdMuted,
            fontSize = 12.sp,
            maxLines = 2,
          )
        }
      }
    }

    Spacer(Modifier.height(14.dp))

    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Both buttons wrap around: PREVIOUS goes from the first movie to the last, and NEXT goes
      // from the last back to the first. With three movies, NEXT at "3 of 3" shows "1 of 3".
      OtdButton(
        label = "‹ PREVIOUS",
        onClick = {
          currentIndex.intValue = if (currentIndex.intValue <= 0) {
            history.lastIndex
          } else {
            currentIndex.intValue - 1
          }
        },
      )

      Text(
        "${currentIndex.intValue + 1} of ${history.size}",
        color = OtdMuted,
        fontSize = 12.sp,
      )

      OtdButton(
        label = "NEXT ›",
        onClick = {
          currentIndex.intValue = if (currentIndex.intValue >= history.lastIndex) {
            0
          } else {
            currentIndex.intValue + 1
          }
        },
      )

      OtdButton(
        label = "OPEN MOVIE",
        onClick = { onMovieClick(movie) },
      )
    }
  }
}

/**
 * Each missing piece becomes an empty string or a generic word, so the paragraph still forms
 * sentences. For example, genres ["Drama"], release 1999-03-07, viewed in 2024 gives "On March 7,
 * 1999, <title> was released 25 years ago today. The Drama film is part of…".
 */
private fun historyStory(
  movie: MovieItem,
  releaseDate: LocalDate?,
  yearsAgo: Int?,
): String {
  // If no date parsed, the raw year string takes the date's place. Month names come from the
  // default-locale formatter.
  val dateText = releaseDate?.format(DateTimeFormatter.ofPattern("MMMM d, yyyy")) ?: movie.year
  // Only the first two genres are joined. An empty genre list joins to an empty string, which
  // ifBlank replaces with "movie".
  val genreText = movie.genres.take(2).joinToString(" / ").ifBlank { "movie" }
  val runtimeText = movie.runtimeMinutes?.let { " It runs $it minutes." }.orEmpty()
  val ratingText = movie.communityRating?.let { " It carries a ★ ${String.format("%.1f", it)} community rating." }.orEmpty()
  val directorText = if (movie.director.isBlank()) "" else " Directed by ${movie.director},"
  val ageText = if (yearsAgo != null && yearsAgo > 0) {
    " $yearsAgo years ago today"
  } else {
    " on this date"
  }

  return "On $dateText, ${movie.title} was released$ageText." +
    "$directorText The $genreText film is part of today's FanFlix movie-history anniversary." +
    runtimeText +
    ratingText
}

@Composable
private fun OtdButton(
  label: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  // Focus state is local to each button and switches both the background and the text colour.
  val focused = remember { mutableStateOf(false) }

  Box(
    modifier = modifier
      .clip(RoundedCornerShape(7.dp))
      .background(if (focused.value) OtdGold else Color(0xFF272A31))
      .onFocusChanged { focused.value = it.isFocused }
      .clickable(onClick = onClick)
      .focusable()
      .padding(horizontal = 14.dp, vertical = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      color = if (focused.value) Color.Black else Color.White,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}
