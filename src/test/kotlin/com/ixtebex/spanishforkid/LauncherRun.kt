/*
 * Builds the activity class named by the manifest's launch intent, lets it run for two seconds of
 * paused-clock time and draws its whole window into a bitmap. The class is read from the intent
 * rather than named in code, so the shot follows the manifest. Native graphics mode renders real
 * pixels, and the qualifier of 360 by 640 dp at xhdpi makes the window 720 by 1280 px.
 */
package com.ixtebex.spanishforkid

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.FileOutputStream

/** The app's start under Robolectric (README): the manifest's launcher activity, saved as target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
class LauncherRun {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This is null if the manifest has no launcher activity, and the assert turns that into a
        // failure message.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", launch)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch!!.component!!.className) as Class<Activity>
        // the home menu's pulse animations repeat forever: frames run only as the clock is moved
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        // Moves the clock two seconds so posted work and the first animation frames run before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val root = activity.window.decorView
        // Setup has already laid out the decor view, so its size is the qualifier screen in
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
