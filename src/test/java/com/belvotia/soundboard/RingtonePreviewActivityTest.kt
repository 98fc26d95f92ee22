/*
 * Robolectric tests of the preview screen. Each test opens RingtonePreviewActivity with the extras
 * the list sends for the third bundled sound: its raw id as position, its title, filename and
 * background code. The tests check playback and button swapping, the background chosen from the
 * code, and saving the sound as the default ringtone, alarm or notification. They also cover what
 * happens without write-settings permission, without a writable folder, or when storage permission
 * is denied.
 */
package com.belvotia.soundboard

import android.app.AppOpsManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.belvotia.soundboard.activity.RingtonePreviewActivity
import com.belvotia.soundboard.activity.TimerActivity
import data.RingtonesProvider
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import storage.StorageDirs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RingtonePreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sound = RingtonesProvider().getRingtones()[2]
    private lateinit var activity: RingtonePreviewActivity

    @Before
    fun setUp() = Host.registerSounds()

    /**
     * resId can be overridden so a test can send an id that is not a playable sound.
     */
    private fun open(resId: Int = sound.resId) {
        val intent = Intent(app, RingtonePreviewActivity::class.java)
            .putExtra("position", resId).putExtra("title", sound.title)
            .putExtra("filename", sound.filename).putExtra("bg", sound.background)
        activity = Robolectric.buildActivity(RingtonePreviewActivity::class.java, intent).setup().get()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)

    /**
     * Reads the player through the activity class's static accessor; the result is null when no
     * player was created.
     */
    private fun player() = RingtonePreviewActivity.getMediaPlayer(activity)

    private fun showsPlay(): Boolean =
        view(R.id.playButton).visibility == View.VISIBLE && view(R.id.pauseButton).visibility == View.GONE

    @Test
    fun playsAtOpenSwapsButtonsAndStopsOnBack() {
        open()
        assertTrue(player().isPlaying)
        assertFalse(showsPlay())
        // The third sound's code, 259, selects background3.
        assertEquals(R.drawable.background3, shadowOf(view(R.id.rootLayout).background).createdFromResId)
        view(R.id.pauseButton).performClick()
        assertFalse(player().isPlaying)
        assertTrue(showsPlay())
        view(R.id.playButton).performClick()
        assertTrue(player().isPlaying)
        assertFalse(showsPlay())
        // With real lengths registered, playback reaches the end of the sound on its own and the
        // play button returns.
        assertTrue(Host.idleUntil { showsPlay() })
        view(R.id.playButton).performClick()
        val playing = player()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(playing.isPlaying)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutPlayableSoundNothingPlays() {
        // A drawable id is not a raw sound, so no player is created and Play leaves the play
        // button showing.
        open(R.drawable.indicator_1)
        assertNull(player())
        view(R.id.playButton).performClick()
        assertTrue(showsPlay())
    }

    @Test
    fun setsRingtoneAlarmAndNotificationWithWriteSettings() {
        open()
        val raw = app.resources.openRawResource(sound.resId).readBytes()
        val options = listOf(Triple(R.id.ringtoneLayout, RingtoneManager.TYPE_RINGTONE, "is_ringtone"),
            Triple(R.id.alarmLayout, RingtoneManager.TYPE_ALARM, "is_alarm"),
            Triple(R.id.notificationLayout, RingtoneManager.TYPE_NOTIFICATION, "is_notification"))
        // Each option copies the WAV into the app's ringtones folder under its filename. It then
        // inserts a MediaStore row flagged for that type and points that type's default at the new
        // row.
        for ((option, type, flag) in options) {
            view(option).performClick()
            assertArrayEquals(raw, File(StorageDirs.getDirectory(app), sound.filename).readBytes())
            val insert = shadowOf(app.contentResolver).insertStatements.last()
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertTrue(insert.contentValues.getAsBoolean(flag))
            assertEquals(sound.filename, insert.contentValues.getAsString("title"))
            assertEquals("audio/x-wav", insert.contentValues.getAsString("mime_type"))
            // The default is the inserted row: the table URI followed by "/" and the row id.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith("${insert.uri}/"))
        }
    }

    @Test
    fun withoutWriteSettingsOpensTheSettingsScreenAndSetsNothing() {
        app.getSystemService(AppOpsManager::class.java).let {
            // With this app op errored the app cannot write system settings, so choosing an option
            // must send the user to the grant screen for this package instead.
            shadowOf(it).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        }
        open()
        view(R.id.ringtoneLayout).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
        // Nothing was written, so the ringtone setting stays unset.
        assertNull(Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))
    }

    @Test
    fun withoutAWritableFolderSetsNothing() {
        open()
        // Replaces the folder with an empty file of the same name, so copying the sound into it
        // fails.
        StorageDirs.getDirectory(app).apply { deleteRecursively(); writeText("") }
        view(R.id.ringtoneLayout).performClick()
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
        assertNull(Settings.System.getString(app.contentResolver, Settings.System.RINGTONE))
    }

    @Test
    fun deniedStoragePermissionShowsThePermissionsDialog() {
        open()
        // Delivers the system's answer for request code 101 with the permission denied; -1 is
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(101, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), intArrayOf(-1))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs any work the button posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun timerOptionOpensTimerWithTheSoundAndClosesPreview() {
        open()
        view(R.id.timerLayout).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TimerActivity::class.java.name, intent.component!!.className)
        assertEquals(sound.resId, intent.getIntExtra("position", 0))
        assertEquals(sound.title, intent.getStringExtra("title"))
        assertEquals(sound.filename, intent.getStringExtra("filename"))
        // Choosing the timer also stops playback and closes the preview.
        assertFalse(player().isPlaying)
        assertTrue(activity.isFinishing)
    }
}
