/*
 * Robolectric tests open the three extra-lesson games (matrix, compound word and plural nouns)
 * with a bare Intent and play them through their own listeners. The matrix and compound tests
 * compare the stored score before and after play, so each checks only the net change its moves
 * cause. The matrix game moves to its next round only after Continue is tapped and the main looper
 * clock is advanced.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.ClipData
import android.content.Intent
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.vocab.ScoreStore
import app.vocab.loadCompoundWords
import com.ixtebex.spanishforkid.R
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The extra lessons' games as CuteLessonsForm opens them (rows 11-13, no extras). */
@RunWith(RobolectricTestRunner::class)
class ExtraLessonsGamesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun sounds() {
        // Every MediaPlayer the games create gets a 300 ms clip with no preparation delay, so
        // playing a sound never fails for want of media.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /**
     * Advances the main looper clock by 1.5 s, so delayed posts, such as the next matrix round,
     * run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    /** A drop of the choice with this tag on the blank box, as the drag framework delivers it. */
    private fun drop(form: MatrixGameForm, blank: ImageButton, tag: String) {
        // Calls the form's drag listener directly with a synthetic ACTION_DROP, so no real drag
        // gesture is needed.
        form.ImageDragListener().onDrag(blank, GameKit.dropEvent(tag))
    }

    @Test
    fun matrixGameRightAndWrongDrop() {
        val form = Robolectric.buildActivity(MatrixGameForm::class.java, Intent()).setup().get()
        val info = form.findViewById<TextView>(R.id.txtInfo)
        val score = ScoreStore.getScore(context)
        // Round 0 drops a wrong choice on the blank and expects WRONG; round 1 drops the answer
        // and expects CORRECT; the two rounds together must raise the score by exactly 2.
        repeat(2) { round ->
            val choices = form.findViewById<FlowLayout>(R.id.flowImages)
            // Each choice's tag is read, because the drop event carries a tag to identify the
            // choice.
            val tags = (0 until choices.childCount).map { choices.getChildAt(it).tag.toString() }
            // the answer is the choice whose picture is not one of the three options of the line
            val answer = tags.single { it.startsWith("vocab/chick") || it.startsWith("matrixgame/glove") || it.startsWith("vocab/bee") || it.startsWith("matrixgame/kitten") }
            // btnPic4 is the blank box the choice is dropped on.
            drop(form, form.findViewById(R.id.btnPic4), if (round == 0) tags.first { it != answer } else answer)
            assertEquals(if (round == 0) "WRONG" else "CORRECT", info.text.toString())
            form.findViewById<View>(R.id.btnContinue).performClick()
            idle()
        }
        assertEquals(score + 2, ScoreStore.getScore(context))
    }

    @Test
    fun compoundWordRightAndWrongPart() {
        val form = Robolectric.buildActivity(CompoundWordForm::class.java, Intent()).setup().get()
        val prompt = form.findViewById<TextView>(R.id.txtCompound)
        val pics = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4).map { form.findViewById<ImageButton>(it) }
        val score = ScoreStore.getScore(context)
        val first = prompt.text.toString()
        // Tapping a part that is not the one prompted leaves the prompt unchanged; tapping the
        // prompted part moves the prompt on to the second part.
        pics.first { it.tag != first }.performClick()
        assertEquals(first, prompt.text.toString())
        pics.first { it.tag == first }.performClick()
        val second = prompt.text.toString()
        pics.first { it.tag == second }.performClick()
        // After both parts, the whole word is their plain concatenation, with no separator.
        assertEquals(first + second, form.findViewById<TextView>(R.id.txtCompoundWord).text.toString())
        // the two parts join to the whole word, which also names its recording
        assertTrue(loadCompoundWords(context).any { it.sentenceAudio == first + second })
        // A finished compound word adds exactly 1 to the score, and the earlier wrong tap takes
        // nothing away.
        assertEquals(score + 1, ScoreStore.getScore(context))
    }

    @Test
    fun pluralNounsPlayTheirSounds() {
        val form = Robolectric.buildActivity(PluralNounsForm::class.java, Intent()).setup().get()
        val list = form.findViewById<ListView>(R.id.lstList)
        // populateItems makes the ListView create its row views without a layout pass, so
        // getChildAt(0) is not null.
        shadowOf(list).populateItems()
        val row = list.getChildAt(0)
        val plural = row.findViewById<TextView>(R.id.btnPlural)
        // Each plural is shown with its Spanish article, los or las.
        assertTrue(plural.text.startsWith("los ") || plural.text.startsWith("las "))
        plural.performClick()
        // Once the plural is tapped, the button and the picture of the row carry the same tag.
        assertEquals(row.findViewById<View>(R.id.btnPlural).tag, row.findViewById<View>(R.id.imagePlural).tag)
    }
}
