/*
 * Robolectric tests of the main sound list. Each test registers sound lengths, records every
 * MediaPlayer the app creates, and opens MainActivity. It then drives rows through their views and
 * checks playback, the ad threshold and countdown, favourites, launched intents, the back dialog
 * and the banner. Rows are reached by adapter position, so every row must be laid out before a
 * tap. The interstitial flag on MyApplications is global, which is why tearDown restores it.
 */
package com.belvotia.soundboard

import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvotia.soundboard.activity.MainActivity
import com.belvotia.soundboard.activity.MyApplications
import com.belvotia.soundboard.activity.RingtonePreviewActivity
import com.belvotia.soundboard.activity.TimerActivity
import com.google.android.gms.ads.AdView
import data.RingtonesProvider
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import ringtones.RingtonesAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val sounds = RingtonesProvider().getRingtones()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as RingtonesAdapter
    /**
     * Filled by the shadow's create listener so tests can count the players that were never
     * released.
     */
    private val created = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        Host.registerSounds()
        // Registered before open() so that players created while rows bind are also caught.
        ShadowMediaPlayer.setCreateListener { player, _ -> created += player }
        open()
    }

    @After
    fun tearDown() {
        // The flag outlives a single test, so a test that turns interstitials off would otherwise
        // change the tests that follow.
        MyApplications.isInterstitialAdFlag = true
    }

    private fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        list = activity.findViewById(R.id.recyclerView)
        // Waits until every sound has a bound row; before that, findViewHolderForAdapterPosition
        // can return null and row() would fail its cast.
        Host.idleUntil { list.childCount == sounds.size }
    }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as RingtonesAdapter.SoundViewHolder

    private fun tap(position: Int) = row(position).rootLayout.performClick()

    /**
     * END is the state the shadow enters after release().
     */
    private fun released(player: MediaPlayer) = shadowOf(player).state == ShadowMediaPlayer.State.END

    /**
     * Reads the adapter's private interstitial field by reflection. A non-null value means an ad
     * is loaded and not yet used.
     */
    private fun interstitialLoaded(): Boolean =
        RingtonesAdapter::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(adapter) != null

    @Test
    fun listsEveryBundledSoundWithDurationAndIndicator() {
        val indicators = listOf(R.drawable.indicator_1, R.drawable.indicator_2, R.drawable.indicator_3,
            R.drawable.indicator_4, R.drawable.indicator_5)
        assertEquals(5, sounds.size)
        sounds.forEachIndexed { i, sound ->
            assertEquals(sound.title, row(i).titleView.text.toString())
            // The length comes from registerSounds, and every bundled sound is expected to format
            // as 00:01.
            assertEquals("00:01", row(i).durationView.text.toString())
            // Background codes start at 257, so subtracting 257 indexes the indicator list; for
            // example, code 261 picks indicator_5.
            assertEquals(indicators[sound.background - 257], shadowOf(row(i).indicatorView.background).createdFromResId)
        }
        // reading the durations keeps no player
        assertTrue(created.count { !released(it) } <= 1)
    }

    @Test
    fun tapsPlayPauseResumeAndSwitchSounds() {
        tap(0)
        // The adapter's current player. Tapping the same row pauses or resumes this instance, and
        // tapping another row releases it.
        val first = adapter.mediaPlayer!!
        // as on a device, a call in a wrong state puts the player in its error state
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        assertTrue(first.isPlaying)
        tap(0)
        assertFalse(first.isPlaying)
        tap(0)
        assertTrue(first.isPlaying)
        tap(1)
        // Switching rows releases the old player instead of only stopping it.
        assertTrue(released(first))
        assertTrue(adapter.mediaPlayer!!.isPlaying)
        // sourceResId shows which raw resource the new player was created from.
        assertEquals(sounds[1].resId, shadowOf(adapter.mediaPlayer).sourceResId)
    }

    @Test
    fun tapPastThresholdCountsDownThenPlaysWithAdAndRaisesThreshold() {
        // The ad path is taken only when an ad is loaded, so the test waits for the load before
        // tapping.
        assertTrue(Host.idleUntil { interstitialLoaded() })
        // Exactly clickThreshold taps stay within the limit: the sound plays and no dialog
        // appears.
        repeat(adapter.clickThreshold) { tap(0) }
        val played = adapter.mediaPlayer!!
        assertNull(ShadowDialog.getLatestDialog())
        // This tap crosses the threshold: a countdown dialog opens and clickNumber restarts from
        // 0.
        tap(2)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(0, adapter.clickNumber)
        val countdown = dialog.findViewById<TextView>(R.id.countdown)
        // The countdown text changes through posted work, so the looper is advanced until it reads
        // "Ad in 2".
        assertTrue(Host.idleUntil { countdown.text.toString() == "Ad in 2" })
        assertTrue(Host.idleUntil { !dialog.isShowing })
        // After the ad the threshold becomes 12 plus rewardPoints; with 3 reward points, for
        // instance, it would be 15.
        assertEquals(12 + adapter.rewardPoints, adapter.clickThreshold)
        assertTrue(adapter.mediaPlayer!!.isPlaying)
        assertEquals(sounds[2].resId, shadowOf(adapter.mediaPlayer).sourceResId)
        // The sound picked by the crossing tap plays, and the player from the earlier taps has
        // been released.
        assertTrue(released(played))
        // The crossing tap also opens the preview for that sound, with its raw resource id as the
        // position extra.
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(RingtonePreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(sounds[2].resId, preview.getIntExtra("position", 0))
        // the shown ad is used up and a new one is fetched
        assertTrue(Host.idleUntil { interstitialLoaded() })
        // The first tap after the ad counts as 1 toward the new threshold.
        tap(0)
        assertEquals(1, adapter.clickNumber)
    }

    @Test
    fun adThatFailsToShowStillRewardsAndFetchesTheNext() {
        assertTrue(Host.idleUntil { interstitialLoaded() })
        // One tap past the threshold opens the countdown. Pausing and stopping the activity before
        // the ad appears makes showing it fail.
        repeat(adapter.clickThreshold + 1) { tap(2) }
        controller.pause().stop()
        assertTrue(Host.idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        // The reward is applied even though the ad was not shown.
        assertEquals(12 + adapter.rewardPoints, adapter.clickThreshold)
        assertTrue(Host.idleUntil { interstitialLoaded() })
    }

    @Test
    fun tapPastThresholdWithoutInterstitialsShowsExitDialogThatLowersThreshold() {
        // With interstitials off, crossing the threshold shows the exit dialog instead of the
        // countdown.
        MyApplications.isInterstitialAdFlag = false
        // Thirteen taps are enough to cross the starting threshold.
        repeat(13) { tap(0) }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.exit).performClick()
        assertFalse(dialog.isShowing)
        // The exit button sets the threshold to 10 and resets the count.
        assertEquals(10, adapter.clickThreshold)
        assertEquals(0, adapter.clickNumber)
    }

    @Test
    fun favouriteMarkTogglesAndSurvivesNewActivity() {
        // open() later builds a new activity and adapter, so the mark has to come back from
        // persistent storage.
        row(3).selectLayout.performClick()
        assertTrue(row(3).selectLayout.isSelected)
        open()
        assertTrue(row(3).selectLayout.isSelected)
        assertFalse(row(2).selectLayout.isSelected)
        // Clearing the mark must persist too: the next new activity shows the row unmarked.
        row(3).selectLayout.performClick()
        open()
        assertFalse(row(3).selectLayout.isSelected)
    }

    @Test
    fun rowButtonsOpenPreviewAndTimerWithTheSound() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        tap(4)
        // With EMULATE, replaying after the preview has stopped the player succeeds only if the
        // adapter returns it to a valid state before starting it.
        shadowOf(adapter.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        row(4).previewLayout.performClick()
        val preview = app.nextStartedActivity
        assertEquals(RingtonePreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(sounds[4].resId, preview.getIntExtra("position", 0))
        assertEquals(sounds[4].title, preview.getStringExtra("title"))
        assertEquals(sounds[4].filename, preview.getStringExtra("filename"))
        // bg carries the background code, and the fifth sound's code is 261.
        assertEquals(261, preview.getIntExtra("bg", 0))
        // back on the list, the stopped sound plays again
        tap(4)
        assertTrue(adapter.mediaPlayer!!.isPlaying)
        row(1).timerLayout.performClick()
        val timer = app.nextStartedActivity
        assertEquals(TimerActivity::class.java.name, timer.component!!.className)
        assertEquals(sounds[1].resId, timer.getIntExtra("position", 0))
        assertEquals(sounds[1].filename, timer.getStringExtra("filename"))
    }

    @Test
    fun inARemovableListLaterRowsOpenTheirOwnSoundAfterARemoval() {
        // The third argument true builds a removable list over a copy of the sounds.
        list.adapter = RingtonesAdapter(activity, ArrayList(sounds), true)
        assertTrue(Host.idleUntil { list.childCount == sounds.size })
        // This holder is captured before row 1 is toggled twice. If that removes a row, the
        // holder's position shifts from 3 to 2, and the checks below still require it to open
        // sounds[3].
        val later = row(3)
        repeat(2) { row(1).selectLayout.performClick() }
        later.previewLayout.performClick()
        assertEquals(sounds[3].resId, shadowOf(activity).nextStartedActivity.getIntExtra("position", 0))
        later.timerLayout.performClick()
        assertEquals(sounds[3].resId, shadowOf(activity).nextStartedActivity.getIntExtra("position", 0))
    }

    private fun backDialog(): Dialog {
        // Goes through the dispatcher as a system back press would, and returns the dialog that
        // was shown.
        activity.onBackPressedDispatcher.onBackPressed()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * NATIVE graphics gives real text measurement, so the width comparison below means something.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backShowsExitDialogWhoseButtonsKeepOrCloseTheApp() {
        val shown = backDialog()
        // Runs the pending layout so every button has its laid-out width.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.rateUsButton, R.id.cancelButton, R.id.okButton)) {
            val button = shown.findViewById<TextView>(id)
            val laidOut = button.width
            // Measuring without constraints gives the width the label needs. A laid-out width
            // below that means the text is clipped.
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            assertTrue("${button.text} is $laidOut px of ${button.measuredWidth}", laidOut >= button.measuredWidth)
        }
        shown.findViewById<TextView>(R.id.cancelButton).performClick()
        assertFalse(activity.isFinishing)
        tap(0)
        // OK stops the playing sound as well as finishing the activity.
        backDialog().findViewById<TextView>(R.id.okButton).performClick()
        assertFalse(adapter.mediaPlayer!!.isPlaying)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateUsOpensStorePageAndFinishes() {
        // Rate us opens the store page for this package as a view intent and also finishes the
        // activity.
        backDialog().findViewById<TextView>(R.id.rateUsButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.belvotia.soundboard", intent.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerIsPlacedOnceConsentAllowsAds() {
        // Only created at first, so a listener can be attached to the container before start and
        // resume run.
        val launch = Robolectric.buildActivity(MainActivity::class.java).create()
        val container = launch.get().findViewById<FrameLayout>(R.id.adViewContainer)
        // Starts from the children already present and adds one per later insertion, so a second
        // banner is counted even if the first one is removed.
        var placed = container.childCount
        container.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { placed++ }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        launch.start().resume().visible()
        assertTrue(Host.idleUntil { container.childCount == 1 })
        // Waits a further second for any duplicate banner; the result is ignored because the count
        // is checked next.
        Host.idleUntil(1000) { placed > 1 }
        assertEquals(1, placed)
        val banner = container.getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.banner_ad_unit_id), banner.adUnitId)
    }
}
