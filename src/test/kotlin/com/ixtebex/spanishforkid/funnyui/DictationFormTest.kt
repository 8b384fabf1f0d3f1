/*
 * Plays one dictation round of the Animals topic through the TopicScreen helpers. Answer tiles are
 * letter buttons in a FlowLayout: tapping one appends its letter to the answer and disables the
 * tile, and clearing empties the answer and enables the tiles again. Once the tiles spell the
 * asked word, the form scores, shows the reward and records the word as done. Next then resets the
 * board.
 */
package com.ixtebex.spanishforkid.funnyui

import android.view.View
import android.widget.Button
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.getCache
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.TopicScreen.app
import com.ixtebex.spanishforkid.funnyui.TopicScreen.field
import com.ixtebex.spanishforkid.funnyui.TopicScreen.text
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictationFormTest {
    /**
     * Returns the tiles in layout order; every child of the flow is a Button.
     */
    private fun tiles(a: DictationForm): List<Button> {
        val flow = a.findViewById<FlowLayout>(R.id.flowButtons)
        return (0 until flow.childCount).map { flow.getChildAt(it) as Button }
    }

    @Test
    fun typedWordIsCheckedScoredAndRecorded() {
        val a = TopicScreen.open(DictationForm::class.java, "Animals")
        val clear = a.findViewById<View>(R.id.imgClearAnswer)
        // The asked word is the entry at currentIndex in the form's data list, read from the
        // form's own fields.
        val word = ((field(a, "data") as List<*>)[field(a, "currentIndex") as Int] as VocabWord).word

        // Clearing an empty answer does nothing
        clear.performClick()
        assertEquals("", text(a, R.id.txtAnswer))

        // A wrong letter scores nothing; clearing gives its tile back
        val wrong = tiles(a).first { !it.text.toString().equals(word.take(1), true) }
        wrong.performClick()
        assertEquals(wrong.text.toString(), text(a, R.id.txtAnswer))
        assertFalse(wrong.isEnabled)
        clear.performClick()
        assertEquals("", text(a, R.id.txtAnswer))
        assertTrue(wrong.isEnabled)
        assertEquals(0, ScoreStore.getScore(app))

        // The upper-case tiles spell the word: the comparison ignores case
        for (c in word) tiles(a).first { it.isEnabled && it.text.toString() == c.uppercase() }.performClick()
        TopicScreen.idle()
        assertEquals(word.uppercase(), text(a, R.id.txtAnswer))
        // A right word gives 5 points once one idle has run the posted work.
        assertEquals(5, ScoreStore.getScore(app))
        assertTrue(tiles(a).none { it.isEnabled })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.relReward).visibility)
        // The word is saved as done under "animals" and "15".
        assertTrue(getCache()!!.getDoneWords("animals", "15").contains(word))

        a.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("", text(a, R.id.txtAnswer))
        // Next empties the answer and enables every tile for the next word.
        assertTrue(tiles(a).all { it.isEnabled })
    }
}
