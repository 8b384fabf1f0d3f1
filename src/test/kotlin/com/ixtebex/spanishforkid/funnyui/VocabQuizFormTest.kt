/*
 * Robolectric tests that play the vocab quiz screen by clicking its four answer buttons and the
 * nextWord control. The right answer is read from the screen's own questions list at questionIndex
 * through TopicScreen.field, so the tests do not depend on which words are drawn. Clock-driven
 * steps, such as exit animations and the answer timer, happen only inside TopicScreen.idle and
 * TopicScreen.frames. The ScoreStore score and the done-word cache from getCache are app state,
 * checked after each answer.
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
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VocabQuizFormTest {
    private fun open(topic: String) = TopicScreen.open(VocabQuizForm::class.java, topic)

    /**
     * The question being asked is questions[questionIndex]; both are read again on every call, so
     * the result follows the screen after it moves on.
     */
    private fun question(a: VocabQuizForm) = (field(a, "questions") as List<*>)[field(a, "questionIndex") as Int] as VocabWord

    private fun buttons(a: VocabQuizForm) =
        listOf(R.id.cmdVocab1, R.id.cmdVocab2, R.id.cmdVocab3, R.id.cmdVocab4).map { a.findViewById<Button>(it) }

    @Test
    fun rightAndWrongAnswersScoreAndRecordProgress() {
        val a = open("Animals")
        assertEquals("Animals", text(a, R.id.form_title))
        val texts = buttons(a).map { it.text.toString() }
        // The four labels differ, and exactly one is the asked word; a duplicate would make the
        // right button ambiguous.
        assertEquals(4, texts.distinct().size)
        assertEquals(1, texts.count { it == question(a).word })

        buttons(a).first { it.text.toString() != question(a).word }.performClick()
        TopicScreen.idle()
        assertEquals("TRY AGAIN", text(a, R.id.correctText))
        // A wrong answer scores nothing and locks all four buttons, so the same question cannot be
        // tried again.
        assertEquals(0, ScoreStore.getScore(app))
        assertTrue(buttons(a).none { it.isEnabled })

        // The next question loads when the exit animations end
        a.findViewById<View>(R.id.nextWord).performClick()
        TopicScreen.frames(2000)
        val next = question(a).word
        assertTrue(buttons(a).all { it.isEnabled })
        buttons(a).first { it.text.toString() == next }.performClick()
        TopicScreen.idle()
        assertEquals("CORRECT", text(a, R.id.correctText))
        // A right answer is worth 2 points: the score goes from 0 to 2.
        assertEquals(2, ScoreStore.getScore(app))
        // The answered word is recorded as done under the lowercased topic "animals" and "10".
        assertTrue(getCache()!!.getDoneWords("animals", "10").contains(next))
    }

    @Test
    fun timeRunningOutMovesOn() {
        val a = open("Animals")
        val first = field(a, "questionIndex") as Int
        // 10.5 s with no answer moves exactly one question on and unlocks the buttons again.
        TopicScreen.frames(10500)
        assertEquals(first + 1, field(a, "questionIndex"))
        assertTrue(buttons(a).all { it.isEnabled })
    }

    @Test
    fun courseQuizEndsOnItsResultAndContinueCloses() {
        // Every media file reports a 300 ms length and no preparation delay, so the screen's
        // sounds can prepare without real audio data.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowChoreographer.setPaused(true)
        val intent = Intent(app, VocabQuizForm::class.java).putExtra("called_from_course", true)
            .putExtra("course_id", 1).putExtra("course_title", "Colors")
        val a = Robolectric.buildActivity(VocabQuizForm::class.java, intent).setup().get()
        // One round per question: answer right, go on, then let 2 s of animations run.
        repeat((field(a, "questions") as List<*>).size) {
            buttons(a).first { it.text.toString() == question(a).word }.performClick()
            a.findViewById<View>(R.id.nextWord).performClick()
            TopicScreen.frames(2000)
        }
        assertEquals(listOf(View.VISIBLE, "CONTINUE"), listOf(a.findViewById<View>(R.id.relCourseResult).visibility, text(a, R.id.btnCourseNext)))
        a.findViewById<View>(R.id.btnCourseNext).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun allTopicsAskFromEveryTopic() {
        val a = open("-")
        assertEquals("Pick the right vocab", text(a, R.id.form_title))
        assertTrue((field(a, "questions") as List<*>).size > 100)
        assertTrue(buttons(a).none { it.text.isEmpty() })
    }
}
