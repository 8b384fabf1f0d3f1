/*
 * Plays a full round of the matching game with 8 Animals words. Cards are tapped through the grid
 * adapter, and the test reads the isRevealed and isMatched flags the game sets on each VocabWord.
 * A wrong pair is shown and then turned back. The round is finished with at most 2 s left on the
 * bar, to check that the last match beats the clock.
 */
package com.ixtebex.spanishforkid.funnyui

import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.ScoreStore
import app.vocab.VocabWord
import com.ixtebex.spanishforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WordMatchingFormTest {
    @Test
    fun pairsMatchByWordAndTheLastPairCompletesTheRound() {
        val game = GameKit.open(WordMatchingForm::class.java, "Animals", "words_count" to 8)
        val grid = game.findViewById<GridView>(R.id.gridView)
        val cards = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as VocabWord }
        // Taps by position: indexOf finds the card, getView builds its view, and performItemClick
        // sends the click as the grid would.
        fun tap(card: VocabWord) = cards.indexOf(card).let { grid.performItemClick(grid.adapter.getView(it, null, grid), it, 0L) }
        fun info() = game.findViewById<TextView>(R.id.txtInfo).text.toString()
        // each of the 8 words gives one picture card and one text card
        assertEquals(16, cards.size)
        assertEquals(8, cards.map { it.word }.toSet().size)
        cards.groupBy { it.word }.values.forEach { pair -> assertEquals(listOf(false, true), pair.map { it.isTextCard }.sorted()) }

        val first = cards[0]
        val other = cards.first { it.word != first.word }
        tap(first); tap(other)
        assertEquals("WRONG", info())
        // After 1 s, the wrong pair is hidden again and nothing is matched.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertFalse(first.isRevealed || other.isRevealed || first.isMatched)

        // the last pair is matched with under 3 s on the clock (the bar counts the milliseconds left)
        while (game.findViewById<ProgressBar>(R.id.progressBar).progress > 2000) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        for (word in cards.map { it.word }.distinct()) {
            val pair = cards.filter { it.word == word }
            tap(pair[0]); tap(pair[1])
            assertEquals("MATCHED", info())
            assertTrue(pair.all { it.isMatched })
        }
        // Nothing is scored at the moment of the last match.
        assertEquals(0, ScoreStore.getScore(game))
        // The bar had at most 2000 ms left, so these 2500 ms pass the moment time runs out; no
        // TIME OVER shows that the round already counts as complete.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertNotEquals("TIME OVER", game.findViewById<TextView>(R.id.correctText).text.toString())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("COMPLETED", game.findViewById<TextView>(R.id.correctText).text.toString())
        // Completion gives +6, the only points of the round.
        assertEquals("+6", game.findViewById<TextView>(R.id.bonusText).text.toString())
        assertEquals(6, ScoreStore.getScore(game))
        assertEquals("6", game.findViewById<TextView>(R.id.score).text.toString())
    }
}
