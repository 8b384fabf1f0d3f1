/*
 * Plays the level-1 MathsCalculatingForm lesson, reached as menu row 3, until it has shown both a
 * sum and a subtraction. Each round's pictures are checked against the rule for its operator. The
 * first time an operator appears, the test submits a wrong answer, clears it and then submits the
 * right one, following the score each time. Every round that goes on ends with Replay, which must
 * hide the overlay and empty the answer. The subtraction pairs are read from the same asset file
 * the form uses.
 */
package com.ixtebex.spanishforkid.funnyui

import android.view.View
import android.view.ViewGroup
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.MathsKit.frames
import com.ixtebex.spanishforkid.funnyui.MathsKit.mathsLesson
import com.ixtebex.spanishforkid.funnyui.MathsKit.submit
import com.ixtebex.spanishforkid.funnyui.MathsKit.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MathsCalculatingFormTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each line has the form "a - b". Splitting on '-' and trimming turns "7 - 3" into [7, 3], so
     * a pair on screen must match a line exactly.
     */
    private val subtractions = app.assets.open("data/maths_subtracts.txt").bufferedReader().readLines()
        .map { it.split("-").map { n -> n.trim().toInt() } }

    @Test
    fun sumsAndSubtractionsRightWrongEmptyReplayAndQuit() {
        val form = Robolectric.buildActivity(MathsCalculatingForm::class.java, mathsLesson(3)).setup().get()
        assertFalse("an empty answer cannot be submitted", form.findViewById<View>(R.id.btnSubmit).isEnabled)
        val seen = HashSet<String>()
        var score = 0
        // Operators are drawn at random. The loop is capped at 40 rounds, and if both operators
        // have not appeared by then, the set check after the loop fails.
        for (round in 1..40) {
            // level 1 draws one picture per unit of each operand
            val a = form.findViewById<ViewGroup>(R.id.flowImages1).childCount
            val b = form.findViewById<ViewGroup>(R.id.flowImages2).childCount
            val op = text(form, R.id.textOperator)
            if (op == "+") assertTrue("$a + $b", a in 1..10 && b in 1..10)
            else assertTrue("$a - $b", listOf(a, b) in subtractions)
            val result = if (op == "+") a + b else a - b
            if (op !in seen) {
                // result + 1 is always wrong; for 4 + 3 it submits 8.
                submit(form, (result + 1).toString())
                assertEquals("LOSS", text(form, R.id.correctText))
                form.findViewById<View>(R.id.imgClearAnswer).performClick()
                submit(form, result.toString())
                assertEquals("CORRECT", text(form, R.id.correctText))
                // Each correct answer adds 3, both in ScoreStore and on the score label.
                score += 3
                assertEquals(score, ScoreStore.getScore(app))
                assertEquals(score.toString(), text(form, R.id.score))
                seen.add(op)
            }
            // Stops once both operators have been seen, before another Replay.
            if (seen.size == 2) break
            form.findViewById<View>(R.id.imgReplay).performClick()
            // mathsLesson paused Choreographer, so the replay animation moves only as frames
            // advances the clock.
            frames(1000)
            assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relOverlay).visibility)
            assertEquals("", text(form, R.id.txtAnswer))
        }
        assertEquals(setOf("+", "-"), seen)
        form.findViewById<View>(R.id.imgQuitGame).performClick()
        assertTrue(form.isFinishing)
    }
}
