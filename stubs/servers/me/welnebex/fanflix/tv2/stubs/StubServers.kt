/*
 * The lazy properties make the first start() create and bind all three servers; reset() also
 * clears the media and woke down flags.
 */
package me.welnebex.fanflix.tv2.stubs

// Stand-ins for the three servers the app talks to, started in-process on 127.0.0.1 for tests and
// the start, and the device settings the Jellyfin SDK reads (Robolectric leaves them empty).

import android.content.Context
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry

object StubServers {
    val media: MediaServer by lazy { MediaServer() }
    val woke: WokeServer by lazy { WokeServer() }
    val movieNight: MovieNightServer by lazy { MovieNightServer() }

    /** Starts the three servers once and points the app's address settings at them. */
    fun start() {
        System.setProperty("fanflix.server.url", media.url)
        System.setProperty("fanflix.woke.url", woke.url)
        System.setProperty("fanflix.movienight.url", movieNight.url)
    }

    /** Restores every server's state from its data files. */
    fun reset() {
        media.reset()
        media.down = false
        woke.reset()
        woke.down = false
        movieNight.reset()
    }

    /**
     * The device stand-in: the ids the Jellyfin SDK reads, and a TV's window, which has no touch
     * screen and so starts out of touch mode (the app's views take focus and the remote's keys reach
     * them).
     */
    fun prepareDevice(context: Context) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "fanflixtv0001")
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "FanFlix TV")
    }
}
