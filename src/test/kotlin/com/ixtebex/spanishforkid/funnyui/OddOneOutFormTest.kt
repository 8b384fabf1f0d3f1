/*
 * Opens OddOneOutForm on the Animals topic through TopicScreen and reads its private correctItem
 * to learn which word is odd. The five buttons must hold four Animals words and one word from
 * another topic. A wrong tap scores nothing, disables every option and shows Next. After Next, all
 * options are enabled again and tapping the odd word scores 3.
 */
package com.ixtebex.spanishforkid.funnyui

import android.view.View
import android.widget.Button
import app.vocab.ScoreStore
import app.vocab.VocabWord
import app.vocab.getTopicWords
import com.ixtebex.spanishforkid.R
import com.ixtebex.spanishforkid.funnyui.TopicScreen.app
import com.ixtebex.spanishforkid.funnyui.TopicScreen.field
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OddOneOutFormTest {
    @Test
    fun oddWordScoresOthersDoNot() {
        val a = TopicScreen.open(OddOneOutForm::class.java, "Animals")
        val options = listOf(R.id.cmdVocab1, R.id.cmdVocab2, R.id.cmdVocab3, R.id.cmdVocab4, R.id.cmdVocab5)
            .map { a.findViewById<Button>(it) }
        val next = a.findViewById<View>(R.id.cmdNext)
        val animals = getTopicWords(app, "Animals").map { it.word }
        // Read again on every call, because Next deals a new set with a different odd word.
        fun odd() = field(a, "correctItem") as VocabWord

        // Four words of the topic and one of another topic
        assertEquals(4, options.count { it.text.toString() in animals && it.text.toString() != odd().word })
        assertTrue(!odd().topic.equals("Animals", true))
        assertEquals(View.INVISIBLE, next.visibility)

        // Any word other than the odd one counts as a wrong tap.
        options.first { it.text.toString() != odd().word }.performClick()
        assertEquals(0, ScoreStore.getScore(app))
        assertTrue(options.none { it.isEnabled })
        assertEquals(View.VISIBLE, next.visibility)

        next.performClick()
        assertTrue(options.all { it.isEnabled })
        options.first { it.text.toString() == odd().word }.performClick()
        assertEquals(3, ScoreStore.getScore(app))
    }
}
