/*
 * Robolectric tests of the sleep timer. setUp opens TimerActivity with the first bundled sound,
 * and choose picks a duration from the popup menu. The looper clock is then advanced to check the
 * countdown text, the progress bar, the toggle button and the sound playing alongside. The tests
 * cover pausing, the end of a countdown, hour formatting, changing the duration mid-run and
 * leaving with back.
 */
package com.belvotia.soundboard

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import com.belvotia.soundboard.activity.TimerActivity
import data.RingtonesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerActivityTest {
    private lateinit var activity: TimerActivity

    @Before
    fun setUp() {
        Host.registerSounds()
        val sound = RingtonesProvider().getRingtones()[0]
        val intent = Intent(RuntimeEnvironment.getApplication(), TimerActivity::class.java)
            .putExtra("position", sound.resId).putExtra("title", sound.title).putExtra("filename", sound.filename)
        activity = Robolectric.buildActivity(TimerActivity::class.java, intent).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun display() = view<TextView>(R.id.time_display).text.toString()

    private fun choose(item: Int) {
        view<View>(R.id.duration_button).performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the chosen item, as tapping that entry
        // would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun chosenDurationCountsDownWithSoundAndStopsOnToggle() {
        // The toggle stays hidden until a duration has been chosen.
        assertEquals(View.GONE, view<View>(R.id.toggle_button).visibility)
        choose(R.id.menu_15_minutes)
        assertEquals("00:15:00", display())
        assertEquals("15 minutes", view<TextView>(R.id.duration_button).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.toggle_button).visibility)
        view<View>(R.id.toggle_button).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.pause_image).visibility)
        // The bar's maximum is the duration in seconds: 15 minutes gives 900.
        assertEquals(900, view<ProgressBar>(R.id.progress_bar).max)
        assertTrue(activity.mediaPlayer.isPlaying)
        // After 2.5 s the display falls into 00:14:5x, and progress, which counts remaining
        // seconds, sits between 897 and 899.
        idle(Duration.ofMillis(2500))
        val shown = display()
        assertTrue(shown, shown.startsWith("00:14:5"))
        assertTrue(view<ProgressBar>(R.id.progress_bar).progress in 897..899)
        view<View>(R.id.toggle_button).performClick()
        assertEquals(View.GONE, view<View>(R.id.pause_image).visibility)
        assertFalse(activity.mediaPlayer.isPlaying)
        // While paused, five more seconds change neither the display nor the sound.
        idle(Duration.ofSeconds(5))
        assertEquals(shown, display())
        assertFalse(activity.mediaPlayer.isPlaying)
    }

    @Test
    fun countdownEndResetsDisplayAndSilencesSound() {
        choose(R.id.menu_15_minutes)
        view<View>(R.id.toggle_button).performClick()
        // Running the full 15 minutes reaches the end: the display and bar return to the full
        // duration and the pause image hides.
        idle(Duration.ofMinutes(15))
        assertEquals("00:15:00", display())
        assertEquals(900, view<ProgressBar>(R.id.progress_bar).progress)
        assertEquals(View.GONE, view<View>(R.id.pause_image).visibility)
        // Ten seconds after the end, the sound is no longer playing.
        idle(Duration.ofSeconds(10))
        assertFalse(activity.mediaPlayer.isPlaying)
    }

    @Test
    fun durationsPastAnHourShowHours() {
        choose(R.id.menu_60_minutes)
        // Durations display as HH:MM:SS, so 60 minutes shows 01:00:00 and 480 minutes shows
        // 08:00:00.
        assertEquals("01:00:00", display())
        choose(R.id.menu_480_minutes)
        assertEquals("08:00:00", display())
    }

    @Test
    fun choosingWhileRunningStopsTheCountdownFirst() {
        choose(R.id.menu_15_minutes)
        view<View>(R.id.toggle_button).performClick()
        // A new choice while running stops the countdown and the sound and relabels the toggle.
        // Two idle seconds then leave the new full time untouched.
        choose(R.id.menu_30_minutes)
        assertEquals(activity.getString(R.string.timer_stopped_label), view<TextView>(R.id.toggle_button).text.toString())
        assertFalse(activity.mediaPlayer.isPlaying)
        idle(Duration.ofSeconds(2))
        assertEquals("00:30:00", display())
    }

    @Test
    fun backReleasesPlayerAndFinishes() {
        choose(R.id.menu_15_minutes)
        view<View>(R.id.toggle_button).performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        // Back releases the player and sets the field to null.
        assertNull(activity.mediaPlayer)
        assertTrue(activity.isFinishing)
    }
}
