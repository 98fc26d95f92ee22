/*
 * Robolectric tests of the launch screen and of the app-open ad held by MyApplications. With no ad
 * loaded, the splash opens MainActivity after one second. A later splash uses an ad that loaded in
 * the meantime. showAdIfAvailable fails when no ad is ready and completes once a fresh one has
 * loaded.
 */
package com.belvotia.soundboard

import android.os.Looper
import com.belvotia.soundboard.activity.MainActivity
import com.belvotia.soundboard.activity.MyApplications
import com.belvotia.soundboard.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplications

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun withoutAdOpensMainAfterOneSecond() {
        splash()
        // 900 ms is short of the one-second delay, so nothing has started yet; the next 100 ms
        // reach the delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun secondSplashShowsLoadedAppOpenAdAndOpensMainOnDismissal() {
        splash()
        // The condition is never true, so this always runs the looper for the full 1.5 s, which
        // covers the first splash's delay and the ad load.
        Host.idleUntil(1500) { false }
        assertEquals(MainActivity::class.java.name, nextStarted())
        // the ad loaded meanwhile: shown at once, and its dismissal opens MainActivity
        splash()
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    /**
     * Counts each callback so the test can check which outcome every showAdIfAvailable call
     * reached.
     */
    private class Listener : MyApplications.OnShowAdCompleteListener {
        var completed = 0
        var failed = 0
        override fun onShowAdComplete() { completed++ }
        override fun onShowAdFailed() { failed++ }
    }

    @Test
    fun appOpenAdIsShownOnceAndReloadedAfterDismissal() {
        Host.registerSounds()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = Listener()
        app.showAdIfAvailable(activity, listener)
        // No ad is ready yet, so the request fails; idling then lets a load finish, and the next
        // call shows the ad.
        assertEquals(1, listener.failed)
        shadowOf(Looper.getMainLooper()).idle()
        app.showAdIfAvailable(activity, listener)
        assertEquals(1, listener.completed)
        // The shown ad is used up, so this call fails until idling loads another.
        app.showAdIfAvailable(activity, listener)
        assertEquals(2, listener.failed)
        shadowOf(Looper.getMainLooper()).idle()
        app.showAdIfAvailable(activity, listener)
        assertEquals(2, listener.completed)
    }
}
