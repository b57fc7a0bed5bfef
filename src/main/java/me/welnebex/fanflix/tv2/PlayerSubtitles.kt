/*
 * Subtitle calls to the media server and their use in ExoPlayer. Server tracks are read from the
 * item's first media source. They are attached by rebuilding the current MediaItem with SubRip
 * subtitle configurations, whose addresses reuse the token from the stream URI. A language can be
 * preferred, or a group found by label can be forced on. Remote search and download go through
 * callMediaServer.
 */
package me.welnebex.fanflix.tv2

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The movie's subtitle streams in its first media source; none when it has no source.
 */
internal suspend fun loadServerSubtitleTracks(
    token: String,
    userId: String,
    movieId: String,
): List<ServerSubtitleTrack> {
    val item = JSONObject(callMediaServer("GET", "Users/$userId/Items/$movieId", token, "Unable to load subtitles"))
    // Every track gets the first source's Id, which becomes part of its subtitle stream address.
    val source = item.optJSONArray("MediaSources")?.optJSONObject(0) ?: return emptyList()
    val streams = source.optJSONArray("MediaStreams") ?: return emptyList()
    // index comes from the stream's own Index field, not from its position among the subtitles. A
    // stream without Index throws.
    return (0 until streams.length())
        .map(streams::getJSONObject)
        .filter { it.optString("Type") == "Subtitle" }
        .map { stream ->
            ServerSubtitleTrack(
                index = stream.getInt("Index"),
                mediaSourceId = source.getString("Id"),
                language = stream.optString("Language"),
                displayTitle = stream.optString("DisplayTitle"),
            )
        }
}

/**
 * Rebuilds the current item with [tracks] as SubRip subtitles, keeping the position. The token is
 * taken from the stream address. With [select], the last (newest) track is turned on.
 */
internal fun applyServerSubtitleTracks(
    player: ExoPlayer,
    movieId: String,
    title: String,
    tracks: List<ServerSubtitleTrack>,
    select: Boolean,
) {
    // With no current item nothing is rebuilt. The token is read back from the api_key that
    // PlayerScreen put in the stream URI.
    val current = player.currentMediaItem ?: return
    val token = current.localConfiguration?.uri?.getQueryParameter("api_key").orEmpty()
    // Only the last track can get SELECTION_FLAG_DEFAULT, and only when select is set. With three
    // tracks, that is position 2.
    val subtitles = tracks.mapIndexed { position, track ->
        MediaItem.SubtitleConfiguration.Builder(
            Uri.parse("${FanFlixRepository.SERVER_URL}Videos/$movieId/${track.mediaSourceId}/Subtitles/${track.index}/Stream.srt?api_key=$token"),
        )
            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
            .setLanguage(track.language)
            .setLabel(track.displayTitle)
            .setSelectionFlags(if (select && position == tracks.lastIndex) C.SELECTION_FLAG_DEFAULT else 0)
            .build()
    }
    // The title is set again, and the subtitle list replaces any earlier one.
    val item = current.buildUpon()
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
        .setSubtitleConfigurations(subtitles)
        .build()
    // The current position is passed so the rebuilt item resumes where it was. prepare loads the
    // new item.
    player.setMediaItem(item, player.currentPosition)
    player.prepare()
    // Also prefers the last track's language, because the DEFAULT flag alone would not undo an
    // earlier override.
    if (select && tracks.isNotEmpty()) {
        selectSubtitleLanguage(player, tracks.last().language)
    }
}

/**
 * Turns text tracks on, preferring [language] over a track picked before.
 */
internal fun selectSubtitleLanguage(player: ExoPlayer, language: String) {
    // Clearing text overrides lets the preferred language decide. Enabling the type undoes an
    // earlier disable.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setPreferredTextLanguage(language)
        .build()
}

/**
 * Shows the very track picked, found by its label among the player's text tracks; until the
 * player has them, its language is preferred.
 */
internal fun selectSubtitleTrack(player: ExoPlayer, track: ServerSubtitleTrack) {
    // Matches on the group's first format label, which applyServerSubtitleTracks set to the
    // display title. If no group matches, it falls back to the language.
    val group = player.currentTracks.groups
        .firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).label == track.displayTitle }
        ?: return selectSubtitleLanguage(player, track.language)
    // Forces track 0 of that group, whatever the language preferences say.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
        .build()
}

/**
 * English subtitles the server's providers offer for the movie.
 */
internal suspend fun searchRemoteSubtitles(token: String, movieId: String): List<RemoteSubtitleChoice> {
    // The language is fixed in the path.
    val results = JSONArray(callMediaServer("GET", "Items/$movieId/RemoteSearch/Subtitles/eng", token, "Subtitle search failed"))
    return (0 until results.length()).map { position ->
        val result = results.getJSONObject(position)
        // A missing Name, ProviderName or Format becomes an empty string, but a missing Id throws.
        RemoteSubtitleChoice(
            id = result.getString("Id"),
            name = result.optString("Name"),
            provider = result.optString("ProviderName"),
            format = result.optString("Format"),
        )
    }
}

/**
 * Has the server download the subtitle into the movie's folder.
 */
internal suspend fun downloadRemoteSubtitle(token: String, movieId: String, subtitleId: String) {
    // The id is URL-encoded because it sits in the path.
    callMediaServer("POST", "Items/$movieId/RemoteSearch/Subtitles/${Uri.encode(subtitleId)}", token, "Subtitle download failed")
}
