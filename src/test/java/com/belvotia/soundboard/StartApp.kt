/*
 * Runs the app from its launcher intent under Robolectric and follows the first activity it
 * starts. After a second of idling, it prints each visible row's title and duration and renders
 * the window into a PNG. Host.registerSounds runs first so the durations are real. NATIVE graphics
 * mode makes the drawn bitmap contain actual pixels.
 */
package com.belvotia.soundboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does, with Robolectric as the host: the manifest's launcher activity,
 * then whatever it opens. Prints the screen it lands on and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.registerSounds()
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; !! fails the run if the
        // package declares none.
        var activity = Host.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
        println("Started ${activity.javaClass.name}")
        // Waits until the launcher activity asks to start another activity, then starts that one
        // as the system would.
        Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        activity = Host.start(shadowOf(app).nextStartedActivity).get()
        // Gives the landed screen a full second to bind rows and place ads.
        Host.idleUntil(1000) { false }

        println("Screen: ${activity.javaClass.name}")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  ${row.findViewById<TextView>(R.id.title).text}  ${row.findViewById<TextView>(R.id.duration).text}")
        }
        val root = activity.window.decorView
        // createBitmap needs a positive size, so this relies on the window having been laid out by
        // setup.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
