/*
 * Test helpers that give the app what a device would. registerSounds reads each bundled WAV
 * through Java Sound so Robolectric's MediaPlayer reports real lengths. idleUntil drives the main
 * looper while background threads finish their work. start launches whatever activity an intent
 * names. Tests call registerSounds before building any activity that plays or measures sounds.
 */
package com.belvotia.soundboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import data.RingtonesProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import javax.sound.sampled.AudioSystem

/** Host set-up under Robolectric: what a device would give the app. */
object Host {
    /** Robolectric's MediaPlayer decodes nothing: tell it each bundled sound's real length. */
    fun registerSounds() {
        val app = RuntimeEnvironment.getApplication()
        for (item in RingtonesProvider().getRingtones()) {
            val format = AudioSystem.getAudioFileFormat(app.resources.openRawResource(item.resId).buffered())
            // Frames divided by frames per second gives seconds, and multiplying by 1000 first
            // gives milliseconds truncated to a whole number; for example, 44100 frames at 44100
            // Hz give 1000 ms.
            val millis = (format.frameLength * 1000L / format.format.frameRate).toInt()
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://${app.packageName}/${item.resId}"),
                ShadowMediaPlayer.MediaInfo(millis, 0),
            )
        }
    }

    /** Runs the main looper, waiting for work posted from background threads, until [done]. */
    fun idleUntil(timeoutMillis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock 10 ms per round, and the real sleep gives worker threads
            // time to post; the method returns false once the real-time limit passes without done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Starts the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}
