/*
 * Checks MathsCountingForm as the maths menu opens it: the pictures to count, the digit pad and
 * its clear button, wrong and right answers with their points, Replay and Quit. A second test
 * takes level 3 (menu row 2). There twenty pictures hide one animal from animals_for_counting.txt,
 * and the prompt names which animal to count. It tries every count from 1 to 19 and requires
 * exactly one to be right. All taps go through MathsKit, which also pauses animation frames.
 */
package com.ixtebex.spanishforkid.funnyui

import android.view.View
import android.view.ViewGroup
import app.vocab.ScoreStore
import app.vocab.parseEntryFile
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
class MathsCountingFormTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun countRightWrongEmptyReplayAndQuit() {
        // Menu row 0 is level 1, which shows one picture per item to count, between 1 and 10.
        val form = Robolectric.buildActivity(MathsCountingForm::class.java, mathsLesson(0)).setup().get()
        val count = form.findViewById<ViewGroup>(R.id.flowImages).childCount
        assertTrue(count in 1..10)
        // an empty answer cannot be submitted: Submit waits for a digit and clearing disables it again
        assertFalse(form.findViewById<View>(R.id.btnSubmit).isEnabled)
        // Pad child i types digit i, so child 5 types 5.
        form.findViewById<ViewGroup>(R.id.flowNumbers).getChildAt(5).performClick()
        assertEquals("5", text(form, R.id.txtAnswer))
        form.findViewById<View>(R.id.imgClearAnswer).performClick()
        assertEquals("", text(form, R.id.txtAnswer))
        assertFalse(form.findViewById<View>(R.id.btnSubmit).isEnabled)

        // 0 is never right, because the count is at least 1; a loss adds no points.
        submit(form, "0")
        assertEquals("LOSS", text(form, R.id.correctText))
        assertEquals(0, ScoreStore.getScore(app))
        form.findViewById<View>(R.id.imgClearAnswer).performClick()
        // The answer is cleared before the right count is typed, and a right count adds 2.
        submit(form, count.toString())
        assertEquals("CORRECT", text(form, R.id.correctText))
        assertEquals(2, ScoreStore.getScore(app))
        assertEquals("2", text(form, R.id.score))

        form.findViewById<View>(R.id.imgReplay).performClick()
        // After 1 s of frames the replay has hidden the overlay and emptied the answer.
        frames(1000)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relOverlay).visibility)
        assertEquals("", text(form, R.id.txtAnswer))
        form.findViewById<View>(R.id.imgQuitGame).performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun levelThreeHidesOneAnimalAmongTwentyPictures() {
        val form = Robolectric.buildActivity(MathsCountingForm::class.java, mathsLesson(2)).setup().get()
        // Level 3 always lays out 20 pictures.
        assertEquals(20, form.findViewById<ViewGroup>(R.id.flowImages).childCount)
        val words = parseEntryFile(app, "animals_for_counting.txt", "Animals").map { it.word }
        val prompt = text(form, R.id.textInfo)
        // The prompt must be built from one of the file's animal words.
        assertTrue(prompt, words.any { prompt == "Count the $it and write the number" })
        // exactly one count from 1 to 19 is right
        val right = (1..19).filter {
            form.findViewById<View>(R.id.imgClearAnswer).performClick()
            submit(form, it.toString())
            text(form, R.id.correctText) == "CORRECT"
        }
        assertEquals(1, right.size)
        assertEquals(2, ScoreStore.getScore(app))
    }
}
