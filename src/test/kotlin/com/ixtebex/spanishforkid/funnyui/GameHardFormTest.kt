/*
 * Tests the six-tile picture quiz opened on the Animals topic, where exactly one tile is tagged
 * "1" (right) and the rest "0". A right tap adds 4 to the score and records the shown word under
 * code "7". Any further tap on the same question counts for nothing. The answer's next question
 * arrives from a background thread, so the first test waits in real time for it, while the second
 * advances only the looper clock and lets every question time out.
 */
package com.ixtebex.spanishforkid.funnyui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.vocab.ScoreStore
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameHardFormTest {
    private val tiles = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4, R.id.imgPic5, R.id.imgPic6)

    /**
     * Finds the on-screen tile that carries the given tag; throws NoSuchElementException if none
     * does.
     */
    private fun tile(a: GameHardForm, tag: String) = tiles.map { a.findViewById<ImageButton>(it) }.first { it.tag == tag }

    /** The answer thread sleeps 1.5 s before it posts the next question, which clears the tapped tile. */
    private fun nextQuestion(tapped: View) {
        // Polls in real time because the delay runs on another thread that the looper clock does
        // not control: it sleeps 100 ms, then runs queued main-thread tasks, until the tapped
        // tile's background turns transparent or 10 s pass.
        val end = System.currentTimeMillis() + 10_000
        while ((tapped.background as ColorDrawable).color != Color.TRANSPARENT && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun rightPictureScoresAndRecordsWrongOneDoesNot() {
        val game = GameKit.open(GameHardForm::class.java, "Animals")
        assertEquals("Animals", game.findViewById<TextView>(R.id.form_title).text.toString())
        // Exactly one of the six tiles is the right answer.
        assertEquals(1, tiles.count { game.findViewById<ImageButton>(it).tag == "1" })

        val right = tile(game, "1")
        right.performClick()
        val word = game.findViewById<TextView>(R.id.txtInfo1).text.toString()
        // One right answer from a zero score gives 4.
        assertEquals(4, ScoreStore.getScore(game))
        assertEquals("4", game.findViewById<TextView>(R.id.score).text.toString())
        // The word shown in txtInfo1 is the only one recorded as done for Animals under code "7".
        assertEquals(listOf(word), GameKit.done("Animals", "7"))
        tile(game, "0").performClick() // same question: a second tap counts for nothing
        assertEquals(4, ScoreStore.getScore(game))

        nextQuestion(right)
        tile(game, "0").performClick()
        assertEquals("WRONG", game.findViewById<TextView>(R.id.txtInfo1).text.toString())
        assertEquals(4, ScoreStore.getScore(game))
        assertEquals(listOf(word), GameKit.done("Animals", "7"))
        game.finish() // so the answer's pending next question doesn't run into the next test
    }

    @Test
    fun timeoutsSkipAndTheLastQuestionEndsTheGame() {
        val game = GameKit.open(GameHardForm::class.java, "Animals")
        // Twelve steps of 15.1 s each, with no tap, let every question run out unanswered; the
        // score stays 0 and the end-of-game dialog is showing.
        repeat(12) { ShadowLooper.idleMainLooper(15_100, TimeUnit.MILLISECONDS) }
        assertEquals(0, ScoreStore.getScore(game))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("You've finished the max level.", dialog.findViewById<TextView>(R.id.message).text.toString())
        // Confirming the dialog finishes the game activity.
        dialog.findViewById<TextView>(R.id.btnYES).performClick()
        assertTrue(game.isFinishing)
    }
}
