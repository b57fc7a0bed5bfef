/*
 * While playing, the head advances with the uptime clock and never passes the frames written.
 */
package me.welnebex.fanflix.tv2.stubs

// Device stand-in: the TV's audio output, for tests and the start (robolectric.properties). The
// AudioTrack that Robolectric gives counts every write as played at once, so a player's renderer
// reads a long stream far ahead of playback and the player stalls, buffering. This one takes what
// its buffer holds and plays it at its sample rate on Robolectric's clock.

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class TvAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var playingSince = -1L

    /** Frames played: those before the last pause, then the sample rate since playback started. */
    private fun head(): Long =
        if (playingSince < 0) playedFrames
        else minOf(writtenFrames, playedFrames + (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1_000)

    @Implementation
    protected fun native_start() {
        playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedFrames = head()
        playingSince = -1
    }

    /**
     * Stop freezes the head as pause does, whereas a real streaming track first plays out what it
     * holds.
     */
    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun flush() {
        writtenFrames = 0
        playedFrames = 0
    }

    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val frameSize = track.format.frameSizeInBytes
        val room = (track.bufferSizeInFrames - (writtenFrames - head())) * frameSize
        val count = minOf(sizeInBytes.toLong(), room).toInt() / frameSize * frameSize
        writtenFrames += count / frameSize
        return count
    }
}
