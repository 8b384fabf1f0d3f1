/*
 * Opens a topic screen under Robolectric with the given Topic extra. It also supplies helpers that
 * run the main looper, move frames in 50 ms steps, read a TextView's text and read a private field
 * by reflection; VocabCourseTest imports frames, text and field.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/** A topic screen opened as TopicActionsForm.openActivityForMenuId opens it: "Topic" = a Topic name or "-". */
object TopicScreen {
    val app get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> open(cls: Class<T>, topic: String): T {
        // Sounds need media info; the tada and bounce loops never end, so frames run only as a test moves the clock
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("Topic", topic)).setup().get()
        idle()
        return a
    }

    /**
     * Runs what the main looper has due without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the clock in ms / 50 steps of 50 ms: 120 gives 2 steps and anything under 50 gives
     * none.
     */
    fun frames(ms: Int) = repeat(ms / 50) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun field(a: Any, name: String): Any? = a.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(a)
}
