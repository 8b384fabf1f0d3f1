/*
 * Holds MathsKit, which the maths tests share, and a test of the MathsForm menu. MathsKit opens
 * the menu with the same Intent as the start screen, taps a lesson row and returns the Intent it
 * started. Before that it makes every MediaPlayer report a 300 ms sound and pauses Choreographer,
 * so the endless animations move only when a test calls frames. Its submit and text helpers then
 * work the digit pad and read labels on the opened lesson. The menu test checks each row's target
 * screen and level, and that the score label refreshes on resume.
 */
package com.ixtebex.spanishforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit
import com.ixtebex.spanishforkid.funnyui.MathsKit.mathsLesson
import com.ixtebex.spanishforkid.funnyui.MathsKit.text

/** The maths screens as the app opens them, and the taps their tests make. */
object MathsKit {
    /** Opens the maths menu as StartScreenForm does (no extras) and taps lesson [row]; returns the Intent it starts. */
    fun mathsLesson(row: Int): Intent {
        // sounds need media info; the replay bounce and reward tada loop forever: frames only as a test moves the clock
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowChoreographer.setPaused(true)
        val menu = Robolectric.buildActivity(MathsForm::class.java,
            Intent(RuntimeEnvironment.getApplication(), MathsForm::class.java)).setup().get()
        val list = menu.findViewById<ListView>(R.id.lstList)
        // performItemClick needs a row view, and getView builds one for that row without a layout
        // pass.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        // Each call builds a fresh menu, so the Intent returned belongs to that call alone.
        return shadowOf(menu).nextStartedActivity
    }

    /** Taps the digits of [answer] on the pad (child i reads i), then Submit. */
    fun submit(a: Activity, answer: String) {
        val pad = a.findViewById<android.view.ViewGroup>(R.id.flowNumbers)
        // it - '0' turns a digit character into its pad index, so '7' taps child 7. [answer] must
        // therefore hold only digits.
        answer.forEach { pad.getChildAt(it - '0').performClick() }
        a.findViewById<View>(R.id.btnSubmit).performClick()
        // Idles once so the result of Submit is on screen before anything reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] of animations and timers run, a frame each 50 ms. */
    fun frames(ms: Int) = repeat(ms / 50) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class MathsFormTest {
    @Test
    fun listsTheLessonsAndStartsEachWithItsLevel() {
        val app = RuntimeEnvironment.getApplication()
        // A score stored before the menu opens must show on its label.
        ScoreStore.setScore(app, 7)
        val controller = Robolectric.buildActivity(MathsForm::class.java, Intent(app, MathsForm::class.java)).setup()
        val menu = controller.get()
        assertEquals("7", text(menu, R.id.score))
        // Rows 0 to 3 open three counting levels and then calculating level 1.
        val started = (0..3).map { mathsLesson(it) }
        val counting = MathsCountingForm::class.java.name
        assertEquals(listOf(counting, counting, counting, MathsCalculatingForm::class.java.name), started.map { it.component!!.className })
        assertEquals(listOf(1, 2, 3, 1), started.map { it.getIntExtra("level", 0) })

        // a lesson's points show when the menu comes back
        ScoreStore.addScore(app, 3)
        // Pausing and resuming makes the menu read the score again, so 7 + 3 shows as 10.
        controller.pause().resume()
        assertEquals("10", text(menu, R.id.score))
        menu.findViewById<View>(R.id.backbutton).performClick()
        assertTrue(menu.isFinishing)
    }
}
