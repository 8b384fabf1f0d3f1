/*
 * Tests hangman on the first Animals word. start marks the other words done under code "17" so the
 * game asks that word, then opens the game. press splits the enabled letter buttons by whether the
 * word contains them, so one test can solve the word with its letters and another can fail it with
 * ten letters that are not in it.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HangmanFormTest {
    private lateinit var game: HangmanForm
    private lateinit var word: String

    private fun start() {
        // Uppercased so it matches the letter buttons' text.
        word = GameKit.seedAllButFirst("Animals", "17").word.uppercase()
        game = GameKit.open(HangmanForm::class.java, "Animals")
    }

    private fun letters() = game.findViewById<FlowLayout>(R.id.flowButtons).let { f -> (0 until f.childCount).map { f.getChildAt(it) as Button } }
    /**
     * Only enabled buttons are returned, so buttons already pressed are not counted again.
     */
    private fun press(right: Boolean) = letters().filter { it.isEnabled && word.contains(it.text) == right }
    private fun answer() = game.findViewById<TextView>(R.id.txtAnswer).text.toString()
    private fun wordColor() = (game.findViewById<View>(R.id.relWord).background as ColorDrawable).color

    @Test
    fun missThenSolveScoresAndRecordsTheWord() {
        start()
        assertEquals(20, letters().size)
        // One underscore per letter, separated by spaces: a three-letter word shows "_ _ _".
        assertEquals(word.map { "_" }.joinToString(" "), answer())

        press(false).first().performClick()
        assertEquals(word.map { "_" }.joinToString(" "), answer())
        assertEquals(0, ScoreStore.getScore(game))

        // Pressing every letter of the word reveals it and scores 5, even after the one miss.
        press(true).forEach { it.performClick() }
        assertEquals(word.toList().joinToString(" "), answer())
        assertEquals(5, ScoreStore.getScore(game))
        assertEquals(12, GameKit.done("Animals", "17").size) // the 11 seeded and this one
        assertEquals(game.getColor(R.color.hangman_correct), wordColor())
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnNext).visibility)

        game.findViewById<Button>(R.id.btnNext).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.btnNext).visibility)
        // After Next, the new word is shown with no letters revealed.
        assertFalse(answer().contains(Regex("[A-Z]")))
    }

    @Test
    fun tenMissesFailTheWord() {
        start()
        // Ten wrong letters end the round as failed; this needs at least ten enabled letters that
        // are not in the word.
        press(false).take(10).forEach { it.performClick() }
        assertEquals(game.getColor(R.color.hangman_fail), wordColor())
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnNext).visibility)
        press(true).forEach { it.performClick() } // the round is over: nothing more counts
        assertEquals(0, ScoreStore.getScore(game))
        // Only the 11 seeded words stay done; the failed word is not recorded.
        assertEquals(11, GameKit.done("Animals", "17").size)
    }
}
