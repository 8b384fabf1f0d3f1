/*
 * Plays one solved word and one failed word of the balloon game. The screen blanks one letter of a
 * word and fills relContent with letter balloons; a pop either fills the blank or uses up a
 * bubble. The first word is expected to be the one GameKit.seedAllButFirst returns, and the second
 * is worked out from what the screen shows.
 */
package com.ixtebex.spanishforkid.funnyui

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.vocab.AssetData
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WordBalloonFormTest {
    @Test
    fun popsFillTheBlankAndTheSixthWrongPopFailsTheWord() {
        // 50 balloons sway for ever: frames run only when the test moves the clock
        ShadowChoreographer.setPaused(true)
        val word = GameKit.seedAllButFirst("Animals", "19").word.uppercase()
        val game = GameKit.open(WordBalloonForm::class.java, "Animals", "poscount" to 1)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) // the first layout starts the word
        fun text(id: Int) = game.findViewById<TextView>(id).text.toString()
        val content = game.findViewById<RelativeLayout>(R.id.relContent)
        fun balloons() = (0 until content.childCount).map { content.getChildAt(it) as Button }
        assertEquals(50, balloons().size)
        val blank = text(R.id.txtWord).indexOf('_')
        // Exactly one letter is hidden: for GATO with the blank at index 1, the screen shows G_TO.
        assertEquals(word.replaceRange(blank, blank + 1, "_"), text(R.id.txtWord))

        balloons().first { it.text != word[blank].toString() }.performClick()
        // One wrong pop takes a bubble and leaves 4.
        assertEquals("4", text(R.id.txtBubbles))
        balloons().first { it.text == word[blank].toString() }.performClick()
        assertEquals(word, text(R.id.txtWord))
        assertEquals("CORRECT", text(R.id.correctText))
        // The bonus is +3, and the score is 3 because nothing was earned before.
        assertEquals("+3", text(R.id.bonusText))
        assertEquals(3, ScoreStore.getScore(game))
        assertTrue(GameKit.done("Animals", "19").contains(word.lowercase()))

        game.findViewById<Button>(R.id.imgReplay).performClick() // on to the next word
        val shown = text(R.id.txtWord)
        // The next word is not known in advance, so it is the single topic word of the same length
        // that agrees with every shown letter; single fails if none or several fit.
        val next = AssetData.getTopicWords(game, "Animals").map { it.word.uppercase() }
            .single { it.length == shown.length && it.indices.all { i -> shown[i] == '_' || shown[i] == it[i] } }
        val hidden = next[shown.indexOf('_')].toString()
        // Filtering before take makes all six pops wrong.
        balloons().filter { it.text != hidden }.take(6).forEach { it.performClick() }
        assertEquals("0", text(R.id.txtBubbles))
        assertEquals("TRY AGAIN", text(R.id.correctText))
        // After the failed word, no balloons remain and the score stays at 3.
        assertEquals(0, balloons().size)
        assertEquals(3, ScoreStore.getScore(game))
    }
}
